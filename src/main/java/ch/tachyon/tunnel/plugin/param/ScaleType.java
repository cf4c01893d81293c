/*
 * Maps a parameter value to a position on a non-linear knob scale and back, keeping both within
 * [minValue, maxValue]. In each constant, forwScale applies its curve f to the value and to both
 * bounds, takes the fraction (f(cur)-f(min))/(f(max)-f(min)), and stretches it linearly back onto
 * the bounds. backScale turns a display value into that fraction, interpolates between f(min) and
 * f(max), and applies the inverse of f. The two logarithmic scales hand ranges that cross zero to
 * CUBEROOT.
 */
package ch.tachyon.tunnel.plugin.param;

/**
 * Types of scales available to control plugin parameters.
 */
public enum ScaleType {
    LINEAR("Linear") {
        @Override
        public double forwScale(double curvalue, double minValue, double maxValue) { return curvalue; }
        @Override
        public double backScale(double dispValue, double minValue, double maxValue) { return dispValue; }
    },
    LOGARITHMIC("Logarithmic") {
        public double forwScale(double curvalue, double minValue, double maxValue) {
            final boolean isMinPositive = minValue >= 0;
            final boolean isMaxPositive = maxValue >= 0;
            // Logarithms are taken only when both bounds lie on the same side of zero, with zero
            // counting as positive. A range such as -1..1 goes to the cube-root curve, which is
            // also defined for negative values.
            if (isMinPositive == isMaxPositive) {
                double start = minValue, end = maxValue;
                // A zero lower bound would give log2(0) = -infinity, so the bounds and the value
                // are all shifted by maxValue/1000, which leaves end - start unchanged. Example on
                // 0..1000 with value 10: log2 of 1, 1001 and 11 is 0, about 9.967 and about 3.459,
                // giving a display value of about 347.
                if (start == 0) {
                    start += maxValue / 1000;
                    end += maxValue / 1000;
                    curvalue += maxValue / 1000;
                }
                final double min = log2(Math.abs(start)),
                             max = log2(Math.abs(end)),
                             cur = log2(Math.abs(curvalue));
                final double dispValue = ((cur - min) / (max - min)) * (end - start) + minValue;
                return dispValue;   
            } else {
                return CUBEROOT.forwScale(curvalue, minValue, maxValue);
            }
        }
        public double backScale(double dispValue, double minValue, double maxValue) {
            final boolean isMinPositive = minValue >= 0;
            final boolean isMaxPositive = maxValue >= 0;
            if (isMinPositive == isMaxPositive) {
                double start = minValue, end = maxValue;
                // Same shift as in forwScale, undone at the end by subtracting maxValue/1000.
                // Example: display 347 on 0..1000 gives t of about 0.347 and a log of about 3.459;
                // 2^3.459 is about 11, and minus 1 gives 10.
                if (minValue == 0) {
                    start += maxValue / 1000;
                    end += maxValue / 1000;
                }
                // Example with both bounds negative, on -100..-1: the logs of 100 and 1 are about
                // 6.64 and 0. Display -50.5 gives t = 0.5, a log of about 3.32 and a magnitude of
                // 10.
                final double t = (dispValue - minValue) / (end - start);
                final double dMin = log2(Math.abs(start)),
                       dMax = log2(Math.abs(end));
                final double tested = dMin + t * (dMax - dMin);
                double value = exp2(tested);
                // Both bounds negative: the logarithms were taken of absolute values.
                if (minValue < 0) {
                    value = -value;
                }
                if (minValue == 0) {
                    value -= maxValue / 1000;
                }
                return value;
            } else {
                return CUBEROOT.backScale(dispValue, minValue, maxValue);
            }
        }
    },
    CUBE("Cubic") {
        public double forwScale(double curvalue, double minValue, double maxValue) {
            // Example on 0..2 with value 1: the cubes 0, 8 and 1 place it at 1/8 of the span, so
            // the display is 0.25. backScale of 0.25 gives t = 0.125, which is 1 in cube space,
            // and its cube root is 1.
            final double min = Math.pow(minValue, 3),
                   max = Math.pow(maxValue, 3),
                   cur = Math.pow(curvalue, 3);
            final double dispValue = ((cur - min) / (max - min)) * (maxValue - minValue) + minValue;
            return dispValue; 
        }
        public double backScale(double dispValue, double minValue, double maxValue) {
            final double t = (dispValue - minValue) / (maxValue - minValue);
            final double dMin = Math.pow(minValue, 3),
                   dMax = Math.pow(maxValue, 3);
            final double tested = dMin + t * (dMax - dMin);
            return Math.cbrt(tested);
        }        
    },
    SQUAREROOT("Square root") {
        // Signed square root, so negative bounds and values keep their sign instead of giving NaN.
        private double sqRoot(double value) {
            if (value < 0) return -Math.sqrt(-value);
            else           return Math.sqrt(value);
        }
        public double forwScale(double curvalue, double minValue, double maxValue) {
            final double min = sqRoot(minValue),
                   max = sqRoot(maxValue),
                   cur = sqRoot(curvalue);
            final double dispValue = ((cur - min) / (max - min)) * (maxValue - minValue) + minValue;
            return dispValue; 
        }
        public double backScale(double dispValue, double minValue, double maxValue) {
            final double t = (dispValue - minValue) / (maxValue - minValue);        
            final double dMin = sqRoot(minValue),
                   dMax = sqRoot(maxValue);
            final double tested = dMin + t * (dMax - dMin);
            // Squaring with the sign of tested inverts sqRoot for negative results too.
            if (tested >= 0) return tested * tested;
            else             return -tested * tested;
        }
    },
    CUBEROOT("Cube root") {
        public double forwScale(double curvalue, double minValue, double maxValue) {
            // Math.cbrt keeps the sign, so this curve works on ranges that cross zero. Example on
            // -8..8 with value 1: the roots -2, 2 and 1 place it at 3/4 of the span, so the
            // display is 4. backScale of 4 gives t = 0.75 and a root of 1, which cubes back to 1.
            final double min = Math.cbrt(minValue),
                   max = Math.cbrt(maxValue),
                   cur = Math.cbrt(curvalue);
            final double dispValue = ((cur - min) / (max - min)) * (maxValue - minValue) + minValue;
            return dispValue; 
        }
        public double backScale(double dispValue, double minValue, double maxValue) {
            final double t = (dispValue - minValue) / (maxValue - minValue);
            final double dMin = Math.cbrt(minValue),
                   dMax = Math.cbrt(maxValue);
            final double tested = dMin + t * (dMax - dMin);
            return Math.pow(tested, 3);
        }        
    },
    LOG_CUBEROOT("Log + Cube root") {
        public double forwScale(double curvalue, double minValue, double maxValue) {
            final boolean isMinPositive = minValue >= 0;
            final boolean isMaxPositive = maxValue >= 0;
            if (isMinPositive == isMaxPositive) {
                double start = minValue, end = maxValue;
                if (start == 0) {
                    start += maxValue / 1000;
                    end += maxValue / 1000;
                    curvalue += maxValue / 1000;
                }
                // Cube root of the logarithm. The log2 of a shifted bound can be zero or negative,
                // and cbrt keeps its sign. On 0..1000 with value 10 this gives about 0, 2.152 and
                // 1.512, so the display is about 703 where LOGARITHMIC gives 347.
                final double min = Math.cbrt(log2(Math.abs(start))),
                             max = Math.cbrt(log2(Math.abs(end))),
                             cur = Math.cbrt(log2(Math.abs(curvalue)));
                final double dispValue = ((cur - min) / (max - min)) * (end - start) + minValue;
                return dispValue;
            } else {
                return CUBEROOT.forwScale(curvalue, minValue, maxValue);
            }
        }
        public double backScale(double dispValue, double minValue, double maxValue) {
            final boolean isMinPositive = minValue >= 0;
            final boolean isMaxPositive = maxValue >= 0;
            if (isMinPositive == isMaxPositive) {
                double start = minValue, end = maxValue;
                if (minValue == 0) {
                    start += maxValue / 1000;
                    end += maxValue / 1000;
                }
                final double t = (dispValue - minValue) / (end - start);
                final double dMin = Math.cbrt(log2(Math.abs(start))),
                       dMax = Math.cbrt(log2(Math.abs(end)));
                final double tested = dMin + t * (dMax - dMin);
                // Cubing undoes the cube root, then exp2 undoes log2; the sign and shift
                // corrections below match LOGARITHMIC.
                double value = exp2(Math.pow(tested, 3));
                if (minValue < 0) {
                    value = -value;
                }
                if (minValue == 0) {
                    value -= maxValue / 1000;
                }
                return value;
            } else {
                return CUBEROOT.backScale(dispValue, minValue, maxValue);
            }
        }
    },
    ;

    /**
     * Human-readable label returned by toString, such as "Cubic" for CUBE.
     */
    private String name;

    ScaleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }

    public abstract double forwScale(double curvalue, double minValue, double maxValue);
    public abstract double backScale(double dispValue, double minValue, double maxValue);

    private static final double LOG_2 = Math.log(2.0);

    /**
     * Logarithm
     *
     * @param x value
     * @return logarithm (base 2)
     */
    private static double log2(double x) {
        return Math.log(x) / LOG_2;
    }

    /**
     * Inverse logarithm
     *
     * @param x value
     * @return 2^x
     */
    private static double exp2(double x) {
        return Math.exp(x * LOG_2);
    }
}
