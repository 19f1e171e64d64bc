/*
 * A run of digits in a space number format: its least and largest digit counts feed the sample,
 * the "#" symbol text and the regex pattern that Token's run helpers build. The two flags are set
 * by valueOf from "s" and "c" and read by the storey check.
 */
package com.renlerex.constraints.construction;

/**
 * A run of digits in a space number. Its numbers can be required to start with the same number
 * and to be consecutive within each storey (UniqueSpaceNumberConstraint.postCheck).
 */
public class NumberToken
    extends Token
{
    private static final long serialVersionUID = 1L;

    /**
     * By default a run has at least one digit and no upper limit.
     */
    private int minNrDigits = 1;
    /** 0: no limit. */
    private int maxNrDigits = 0;
    private boolean startWithSameNumber = false;
    private boolean consecutive = false;

    public int getMinNrDigits()
    {
        return minNrDigits;
    }

    public void setMinNrDigits(int minNrDigits)
    {
        this.minNrDigits = minNrDigits;
    }

    public int getMaxNrDigits()
    {
        return maxNrDigits;
    }

    public void setMaxNrDigits(int maxNrDigits)
    {
        this.maxNrDigits = maxNrDigits;
    }

    public boolean isStartWithSameNumber()
    {
        return startWithSameNumber;
    }

    public void setStartWithSameNumber(boolean startWithSameNumber)
    {
        this.startWithSameNumber = startWithSameNumber;
    }

    public boolean isConsecutive()
    {
        return consecutive;
    }

    public void setConsecutive(boolean consecutive)
    {
        this.consecutive = consecutive;
    }

    @Override
    public String getSample()
    {
        // The sample takes its digits from "1234567890", as many as the least count.
        return getRunSample("1234567890", minNrDigits);
    }

    @Override
    String getText()
    {
        return getRunText('#', minNrDigits, maxNrDigits);
    }

    @Override
    String getPattern()
    {
        // [0-9] matches only the ASCII digits 0 to 9.
        return getRunPattern("[0-9]", minNrDigits, maxNrDigits);
    }

    @Override
    int getMinLength()
    {
        // Each digit is one character, so the least digit count is the least length.
        return minNrDigits;
    }
}
