package com.torrazo.unipaas.management.task;

/** Class representing the ID of a task */
public class TaskId {

    /** Control index */
    public int ctlIdx;

    /** Program index */
    public int prgIdx;

    /** Internal 'isn' of task */
    public int taskIsn;

    /** True iff this is a program */
    public boolean prg;

    public final int hashSeedA = 37;
    public final int hashSeedB = 23;

    /**
     * @param unitIdx
     * @param progIdx
     * @param taskIsn
     * @param isPrg
     */
    public TaskId(int unitIdx, int progIdx, int taskIsn, boolean isPrg) {
        setCtlIdx(unitIdx);
        setPrgIdx(progIdx);
        setPrg(isPrg);
        // Programs always get taskIsn 0, so two ids for the same program build the same key
        // whatever isn was passed.
        setTaskIsn(isPrg ? 0 : taskIsn);// task isn is kept only for tasks
    }

    public TaskId() {
    }

    /**
     * @return the ctlIdx
     */
    public int getCtlIdx() {
        return ctlIdx;
    }

    /** @param ctlIdx the ctlIdx to set */
    public void setCtlIdx(int ctlIdx) {
        this.ctlIdx = ctlIdx;
    }

    /**
     * @return the prgIdx
     */
    public int getPrgIdx() {
        return prgIdx;
    }

    /** @param prgIdx the prgIdx to set */
    public void setPrgIdx(int prgIdx) {
        this.prgIdx = prgIdx;
    }

    /**
     * @return the taskIsn
     */
    public int getTaskIsn() {
        return taskIsn;
    }

    /** @param taskIsn the taskIsn to set */
    public void setTaskIsn(int taskIsn) {
        this.taskIsn = taskIsn;
    }

    /**
     * @return the prg
     */
    public boolean isPrgFlag() {
        return prg;
    }

    /** @param prg the prg to set */
    public void setPrg(boolean prg) {
        this.prg = prg;
    }

    /**
     * Check if this is a program with program index 1
     * @return
     */
    public boolean isProgram() {
        // Only program index 1 counts; other programs return false.
        return this.isPrgFlag() && this.getPrgIdx() == 1;
    }

    /*
     * Uses hashCode
     */
    @Override
    public boolean equals(Object obj) {
        return obj != null && (obj instanceof TaskId) && this.hashCode() == obj.hashCode();
    }

    @Override
    public int hashCode() {
        String key = buildKey();
        // Example key: ctl 3, program, prg 7 gives "3.true.7.0".
        return key.hashCode();
    }

    private String buildKey() {
        return ctlIdx + "." + this.prg + "." + prgIdx + "." + taskIsn;
    }

    @Override
    public String toString() {
        return String.format("{{Task ID: %s ctl %d/prg %d%s (hash: %d)}}", this.isPrgFlag() ? "Program" : "Task",
                this.getCtlIdx(), this.getPrgIdx(), this.isPrgFlag() ? "" : String.format(" Task %d", this
                        .getTaskIsn()), this.hashCode());
    }
}
