/*
 * A letter run in a space number format: its least and largest letter counts feed the sample, the
 * symbol text and the regex pattern that Token's run helpers build. SpaceNumberFormat.valueOf
 * writes the counts from "A", "AAA" or "A{min,max}".
 */
package com.renlerex.constraints.construction;

/** A run of letters in a space number. */
public class AlphabetToken
    extends Token
{
    private static final long serialVersionUID = 1L;

    /**
     * The defaults of 1 and 1 give a single letter.
     */
    private int minNrCharacters = 1;
    /** 0: no limit. */
    private int maxNrCharacters = 1;

    public int getMinNrCharacters()
    {
        return minNrCharacters;
    }

    public void setMinNrCharacters(int minNrCharacters)
    {
        this.minNrCharacters = minNrCharacters;
    }

    public int getMaxNrCharacters()
    {
        return maxNrCharacters;
    }

    public void setMaxNrCharacters(int maxNrCharacters)
    {
        this.maxNrCharacters = maxNrCharacters;
    }

    @Override
    public String getSample()
    {
        // The sample letters come from A to Z, as many as the least count.
        return getRunSample("ABCDEFGHIJKLMNOPQRSTUVWXYZ", minNrCharacters);
    }

    @Override
    String getText()
    {
        return getRunText('A', minNrCharacters, maxNrCharacters);
    }

    @Override
    String getPattern()
    {
        // \p{L} is any Unicode letter, so a letter such as "Ä" matches even though samples use
        // only A to Z.
        return getRunPattern("\\p{L}", minNrCharacters, maxNrCharacters);
    }

    @Override
    int getMinLength()
    {
        // Each matched letter is one character, so the least count is the least length.
        return minNrCharacters;
    }
}
