/*
 * Spreads a change in table width over the resizable header columns by rewriting each column's
 * weight through setSize. distributeSpace splits the change evenly from the last column to the
 * first, carrying any deficit on to earlier columns. It then hands out the division remainder one
 * column at a time from the cursor, re-applies every resizable size and refreshes the header
 * layout. The cursor persists between calls, so remainder pixels rotate among columns over
 * successive resizes.
 */
package Controls.com.torrazo;

import android.graphics.Rect;

import com.torrazo.controls.ControlProperties;
import com.torrazo.controls.TableControl;

import java.util.ArrayList;

public class WeightDistributor {
    /**
     * Index of the column that gets the next remainder pixels. It steps down one column at a time
     * and wraps to the last index, so it must be a valid index into the header list.
     */
    int cursor;

    public WeightDistributor(int i) {
        cursor = i - 1;
    }

    protected void prepareLayout(TableControl table, Rect availableWidth) {
    }

    public void distributeSpace(TableControl table, ArrayList<ControlProperties> header,
                                int tableWidth, int widthChange, Rect headerAvailableRect, boolean resetAllWidths, int lastVisibleColumn) {

        int borders = table.getWidth() - table.getWidth();

        int resizableCount = 0;
        for (int i = 0; i < header.size(); i++) {
            ControlProperties cp = header.get(i);
            // When shrinking, columns already at zero weight are not counted, since they have
            // nothing to give.
            if ((widthChange > 0 || cp.getWeight() != 0) && cp.isResizable())
                resizableCount++;
        }
        tableWidth -= borders;

        if (widthChange >= 0)
            prepareLayout(table, headerAvailableRect);

        if (widthChange != 0 && resizableCount != 0) {
            int rest = 0;
            // Integer division truncates toward zero, so a change of -10 over 3 columns gives each
            // a share of -3 and leaves a remainder of 1.
            int headerWeight = widthChange / resizableCount;

            int newRest = Math.abs(widthChange) - Math.abs(headerWeight) * resizableCount;

            for (int i = header.size() - 1; i >= 0; i--) {
                ControlProperties cp = header.get(i);
                int columnWeight = cp.getWeight();
                if (!cp.isResizable() || (headerWeight < 0 && columnWeight == 0))
                    continue;

                // A column smaller than its share plus the carried deficit drops to zero and
                // passes the unmet part on. With weights 5 and 2 shrinking by 6, the 2 becomes 0
                // with rest -1, and the 5 becomes 5 - 3 - 1 = 1.
                if (headerWeight < 0 && columnWeight < Math.abs(headerWeight) + Math.abs(rest) && columnWeight > 0) {
                    rest = columnWeight + headerWeight + rest;
                    cp.setSize(0, false); //resize this column to minimum width
                } else {
                    // reduce column size and add to the rest difference that was not taken from last column
                    cp.setSize(Math.max(0, columnWeight + headerWeight + rest), false);
                    rest = 0;
                }
            }

            // rest is negative here, since it is only set in the branch where the column was
            // smaller than the deficit.
            if (rest != 0) {
                // column was reduce to minimum but all space not reduced
                // so reduce the lase visible columns to make space
                for (int i = header.size() - 1; i >= 0; i--) {
                    ControlProperties cp = header.get(i);
                    int columnWeight = cp.getWeight();
                    if (rest < 0 && cp.isResizable() && columnWeight > 0)
                        if (columnWeight < Math.abs(rest)) {
                            cp.setSize(0, false); //resize this column to minimum width
                            rest += columnWeight;
                        } else {
                            cp.setSize(rest + columnWeight, false); //reduce till no rest is left
                            rest = 0;
                        }
                }
            }


            // hand out the remainder of the division, starting at the cursor column
            for (int i = 0; newRest > 0 && i < header.size(); i++) {
                ControlProperties cp = header.get(cursor);
                if (cp.isResizable()) {
                    int columnWeight = cp.getWeight();
                    if (widthChange > 0 || (widthChange < 0 && columnWeight > 0)) {
                        // When growing, one resizable column takes the whole remainder; when
                        // shrinking, each column gives at most its weight and the rest passes to
                        // the next.
                        long restToTakeOrGive = newRest;
                        if (widthChange < 0) {
                            restToTakeOrGive = Math.min(restToTakeOrGive, columnWeight);
                        }
                        cp.setSize((int) (columnWeight + (widthChange > 0 ? restToTakeOrGive : -restToTakeOrGive)), false);
                        newRest -= restToTakeOrGive;
                    }
                }
                if (--cursor < 0)
                    cursor = header.size() - 1;

            }

            table.initialized = false;
            // initialized is true only while sizing columns up to lastVisibleColumn, and is set
            // back to true for good only after the headers are reset.
            for (int i = 0; i < header.size(); i++) {
                ControlProperties cp = header.get(i);
                if (cp.isResizable()) {
                    if (i <= lastVisibleColumn)
                        table.initialized = true;
                    cp.setSize(cp.getWeight(), true);
                    if (i <= lastVisibleColumn)
                        table.initialized = false;
                }
            }
            if (table.heightLocked)
                table.recalcRowHeight();

            if (widthChange < 0)
                prepareLayout(table, headerAvailableRect);
            if (resetAllWidths)
                table.resetHeadersFrom(0);
            else
                table.resetHeadersFrom(0);

            table.initialized = true;
            table.updateHeaderLayout();
        }
    }

    /**
     * Returns width unchanged unless no column qualifies, in which case it returns 0.
     */
    public int resolveSize(int width, ArrayList<ControlProperties> header) {
        int sumWidth = sumVisibleSizes(width, header);
        if (sumWidth == -1)
            return 0;
        else
            return width;
    }

    /**
     * Sums the weights of resizable columns, counting zero weights only when the first argument is
     * not negative. Returns -1 when no column qualifies.
     */
    public int sumVisibleSizes(int resizeAllResizable, ArrayList<ControlProperties> header) {
        boolean resizableFound = false;
        int sum = 0;
        for (int i = 0; i < header.size(); i++) {
            ControlProperties cp = header.get(i);
            if (cp.isResizable() && (resizeAllResizable >= 0 || cp.getWeight() != 0)) {
                resizableFound = true;
                sum += cp.getWeight();
            }
        }
        if (!resizableFound)
            sum = -1;
        return sum;
    }
}
