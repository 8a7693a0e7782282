/*
 * A serializable bean for one system log entry, with a getter and setter for each field: user
 * name, ip, the ts value, description, param string and an int type.
 */
package com.nordetra.common.webframe;

import java.io.Serializable;

/**
 * One system log entry.
 */
public class SysLogItem implements Serializable
{

    /**
     * These are plain int fields, so an unset id or type reads as 0.
     */
    private int id;
    private String userName;
    private String ip;
    private long ts;
    /**
     * Kept in the description column of sys_log, which the Hibernate tests read back as a String.
     */
    private String description;
    private String param;
    private int type;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getIp()
    {
        return ip;
    }

    public void setIp(String ip)
    {
        this.ip = ip;
    }

    public long getTs()
    {
        return ts;
    }

    public void setTs(long ts)
    {
        this.ts = ts;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getParam()
    {
        return param;
    }

    public void setParam(String param)
    {
        this.param = param;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }
}
