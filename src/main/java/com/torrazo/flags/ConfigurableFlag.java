/*
 * A concrete flag whose enabled state can be preset when built.
 */
package com.torrazo.flags;

public class ConfigurableFlag extends FlagBase {

    public ConfigurableFlag() {
    }

    public ConfigurableFlag(boolean isChecked) {
        this.enabled = isChecked;
    }
}
