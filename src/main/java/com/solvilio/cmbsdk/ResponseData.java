package com.solvilio.cmbsdk;

/**
 * Class that represents the response, as well as the data that comes along with that response.
 */
class ResponseData
{
    private int    code = 0;
    private byte[] data = null;
    private String text = "";

    public int getCode()
    {
        return code;
    }

    public byte[] getData()
    {
        return data;
    }

    public String getText()
    {
        return text;
    }

    /**
     * Returns the stored code so that a caller can set and test it in one expression.
     */
    public int setCode(int code)
    {
        this.code = code;
        return code;
    }

    public void setData(byte[] data)
    {
        this.data = data;
    }

    public void setText(String text)
    {
        this.text = text;
    }
}
