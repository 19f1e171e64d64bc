/* Stand-in for the host program's PercentFormat: only what this project calls. */
package com.renlerex.saf.plugins.unitsettingplugin;

/** Formats a ratio as a percentage: 0.5 gives "50 %"; parses it back. */
public class PercentFormat extends UnitFormat {
    private static final long serialVersionUID = 1L;

    /** The percent: a hundredth of the ratio. */
    private enum Percent implements UnitType {
        PERCENT;

        public double getFactor() {
            return 0.01;
        }

        public String getSymbol() {
            return "%";
        }

        public UnitFormat getFormat() {
            return new PercentFormat();
        }
    }

    public PercentFormat() {
        super(Percent.PERCENT);
    }
}
