package com.renlerex.constraints.construction;

import java.io.Serializable;

/**
 * One part of a space number format (SpaceNumberFormat): a run of digits (NumberToken), a run of
 * letters (AlphabetToken) or a fixed text (FixedToken). An identifier may leave out an optional
 * token.
 */
public abstract class Token
    implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    private boolean optional = false;

    public boolean isOptional()
    {
        return optional;
    }

    public void setOptional(boolean optional)
    {
        this.optional = optional;
    }

    /**
     * The token as the format shows it: "###" for three digits, "A{1,2}" for one or two letters,
     * "'-'" for a fixed text; "?" follows an optional token.
     */
    public String getSymbol()
    {
        return getText() + (optional ? "?" : "");
    }

    /** An identifier part that the token matches. */
    public abstract String getSample();

    /** The token as the format shows it, without the optional mark. */
    abstract String getText();

    /** The regular expression of what the token matches. */
    abstract String getPattern();

    /** The least number of characters the token takes. */
    abstract int getMinLength();

    /**
     * The token's capture group. A token that is optional, or may be empty, may be left out; its
     * group is then null.
     */
    String getRegex()
    {
        return "(" + getPattern() + ")" + (optional || getMinLength() <= 0 ? "?" : "");
    }

    Token copy()
    {
        try
        {
            return (Token) clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** A run of min to max characters shown by the symbol; a max of 0 sets no limit. */
    static String getRunText(char symbol, int min, int max)
    {
        if (min > 0 && min == max)
        {
            return String.valueOf(symbol).repeat(min);
        }
        return symbol + "{" + min + "," + (max > 0 ? String.valueOf(max) : "") + "}";
    }

    /** The pattern of a non-empty run of min to max characters of the class; a max of 0 sets no limit. */
    static String getRunPattern(String characterClass, int min, int max)
    {
        int least = Math.max(min, 1);
        return characterClass + "{" + least + "," + (max > 0 ? String.valueOf(Math.max(max, least)) : "") + "}";
    }

    /** The first min characters of the endlessly repeated characters, at least one. */
    static String getRunSample(String characters, int min)
    {
        StringBuilder sample = new StringBuilder();
        for (int i = 0; i < Math.max(min, 1); i++)
        {
            sample.append(characters.charAt(i % characters.length()));
        }
        return sample.toString();
    }
}
