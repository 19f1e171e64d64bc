package com.renlerex.constraints.construction;

import java.util.regex.Pattern;

/** A fixed text in a space number, such as a separator or a building code. */
public class FixedToken
    extends Token
{
    private static final long serialVersionUID = 1L;

    private String value = "";

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    @Override
    public String getSample()
    {
        return value;
    }

    @Override
    String getText()
    {
        return "'" + value + "'";
    }

    @Override
    String getPattern()
    {
        return Pattern.quote(value);
    }

    @Override
    int getMinLength()
    {
        return value.length();
    }
}
