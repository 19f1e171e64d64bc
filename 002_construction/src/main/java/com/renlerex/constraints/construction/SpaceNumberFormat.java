package com.renlerex.constraints.construction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The format of space numbers: its tokens in order. An identifier matches when it is made of the
 * tokens' parts in that order, optional ones left out or not. A format without tokens matches
 * every identifier.
 */
public class SpaceNumberFormat
    implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final ArrayList<Token> tokens = new ArrayList<Token>();

    public SpaceNumberFormat()
    {
    }

    /** A copy with copies of the tokens, which can be edited apart from the original's. */
    public SpaceNumberFormat(SpaceNumberFormat format)
    {
        for (Token token : format.tokens)
        {
            tokens.add(token.copy());
        }
    }

    /** The tokens in order; changes to the list change the format. */
    public ArrayList<Token> getTokens()
    {
        return tokens;
    }

    public boolean checkMatch(String identifier)
    {
        return getMatcher(identifier).matches();
    }

    /** A matcher of the identifier with one capture group for each token, in the tokens' order. */
    public Matcher getMatcher(String identifier)
    {
        StringBuilder regex = new StringBuilder();
        for (Token token : tokens)
        {
            regex.append(token.getRegex());
        }
        return Pattern.compile(tokens.isEmpty() ? "(?s).*" : regex.toString()).matcher(identifier);
    }

    /** The format as text, e.g. "A?'-'###": the tokens' symbols in order. */
    public String getPrettyFormat()
    {
        StringBuilder text = new StringBuilder();
        for (Token token : tokens)
        {
            text.append(token.getSymbol());
        }
        return text.toString();
    }

    /** An identifier of this format, e.g. "A-123". */
    public String getSample()
    {
        StringBuilder sample = new StringBuilder();
        for (Token token : tokens)
        {
            sample.append(token.getSample());
        }
        return sample.toString();
    }

    /**
     * The format of a text written as getPrettyFormat writes it: "#" is a digit and "A" a letter,
     * a run of one of them one token ("###": three digits), "#{min,max}" a token of min to max
     * digits (no max: no limit), 'text' a fixed text, and "?" after a token makes it optional.
     * After a number token "s" requires the numbers of a storey to start with the same number and
     * "c" to be consecutive. E.g. "A?'-'###c".
     */
    public static SpaceNumberFormat valueOf(String text)
    {
        SpaceNumberFormat format = new SpaceNumberFormat();
        Token last = null;
        int i = 0;
        while (i < text.length())
        {
            char c = text.charAt(i++);
            if (c == '#' || c == 'A')
            {
                int min = 1;
                while (i < text.length() && text.charAt(i) == c)
                {
                    min++;
                    i++;
                }
                int max = min;
                if (min == 1 && text.startsWith("{", i))
                {
                    String[] range = text.substring(i + 1, text.indexOf('}', i)).split(",", -1);
                    min = Integer.parseInt(range[0].trim());
                    max = range[1].isBlank() ? 0 : Integer.parseInt(range[1].trim());
                    i = text.indexOf('}', i) + 1;
                }
                if (c == '#')
                {
                    NumberToken number = new NumberToken();
                    number.setMinNrDigits(min);
                    number.setMaxNrDigits(max);
                    last = number;
                }
                else
                {
                    AlphabetToken letters = new AlphabetToken();
                    letters.setMinNrCharacters(min);
                    letters.setMaxNrCharacters(max);
                    last = letters;
                }
                format.tokens.add(last);
            }
            else if (c == '\'' && text.indexOf('\'', i) >= 0)
            {
                FixedToken fixed = new FixedToken();
                fixed.setValue(text.substring(i, text.indexOf('\'', i)));
                i = text.indexOf('\'', i) + 1;
                last = fixed;
                format.tokens.add(last);
            }
            else if (c == '?' && last != null)
            {
                last.setOptional(true);
            }
            else if (c == 's' && last instanceof NumberToken)
            {
                ((NumberToken) last).setStartWithSameNumber(true);
            }
            else if (c == 'c' && last instanceof NumberToken)
            {
                ((NumberToken) last).setConsecutive(true);
            }
            else
            {
                throw new IllegalArgumentException("Not a space number format: " + text);
            }
        }
        return format;
    }
}
