package com.nordetra.common.webframe;

import java.io.Serializable;

/**
 * One configuration entry: a key and its value, owned by a user (-1 is the system-wide owner).
 */
public class SysConfigItem implements Serializable
{

    private Integer userId;
    private String key;
    private String value;

    public Integer getUserId()
    {
        return userId;
    }

    public void setUserId(Integer userId)
    {
        this.userId = userId;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
