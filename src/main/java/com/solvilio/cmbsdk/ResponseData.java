/*
 * Holds the parts of one response: a numeric code, an id, text, raw data, image bytes and graphics
 * text, each set and read through plain accessors. The strings start empty and the byte arrays
 * start null.
 */
package com.solvilio.cmbsdk;

/**
 * Class that represents the response, as well as the data that comes along with that response.
 */
class ResponseData
{
    private int    code = 0;
    private byte[] data = null;
    private String text = "";
    private int    id = 0;
    private byte[] image = null;
    private String graphics = "";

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
     * Returns the code it stores, so a caller can set the code and test it in one expression.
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

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public byte[] getImage()
    {
        return image;
    }

    public void setImage(byte[] image)
    {
        this.image = image;
    }

    public String getGraphics()
    {
        return graphics;
    }

    public void setGraphics(String graphics)
    {
        this.graphics = graphics;
    }
}
