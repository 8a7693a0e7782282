package com.nordetra.common.webframe;

import com.nordetra.common.Util;
import com.nordetra.common.security.Security;
import com.nordetra.common.security.UserItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A node of the menu tree. Can be used as the info source for developer to
 * see/control the menu tree
 *
 */
public class SysMenuItem implements Serializable
{

    public SysMenuItem()
    {
    }
    private int id;
    private String name;
    private String mrl;
    private int displayOrder;
    private int runOrder;
    private String description;
    private Integer parentId;
    private int level;
    private List<SysMenuItem> subMenuList = new ArrayList();
    private Map<Integer, SysMenuItem> subTreeHash = new HashMap();
    private Map<String, String> paramMap = new HashMap();
    static final String ALWAYS_SHOW = " ($_$) ";
    private Map<String, Integer> unitsPerm = new HashMap();

    /**
     * Get the unique id of this menu
     *
     * @return menu id
     */
    public int getId()
    {
        return id;
    }

    /**
     * Set unique id of this menu
     *
     * @param id menu id
     */
    public void setId(int id)
    {
        this.id = id;
    }

    /**
     * @return the sub-menus of this menu visible to the given user
     */
    public List<SysMenuItem> getSubMenuList(UserItem user)
    {
        return SysMenuApi.checkMenuList(this.subMenuList, user);
    }

    /**
     * @return all sub-menu of this menu, sorted by run order
     */
    public List<SysMenuItem> getSubMenuListInRunOrder()
    {
        List<SysMenuItem> t = new ArrayList();
        t.addAll(this.subMenuList);
        Collections.sort(t, new SysMenuComparator("runOrder"));
        return t;
    }

    /**
     *
     * @param id id of the sub-menu to find
     * @return the direct sub-menu with this id, or null if there is none
     */
    public SysMenuItem getSubMenu(int id)
    {
        for(SysMenuItem menu : this.subMenuList)
        {
            if(menu.getId() == id)
            {
                return menu;
            }
        }
        return null;
    }

    /**
     * Add a sub-menu
     *
     * @param subMenu sub-menu to be added
     */
    public void addSubMenu(SysMenuItem subMenu)
    {
        this.subMenuList.add(subMenu);
    }

    /**
     * @return name of this menu
     */
    public String getName()
    {
        return name;
    }

    /**
     * Set name of this menu
     *
     * @param name name of this menu
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * The MRL of this menu, which containing the URL
     *
     * @return
     */
    public String getMrl()
    {
        return mrl;
    }

    public int getEndMrlId()
    {
        return getEndMrlId(null);
    }

    public int getEndMrlId(UserItem user)
    {
        int ret = -1;
        if(this.mrl == null)
        {
            return this.id;
        }
        if("".equals(this.mrl))
        {
            List<SysMenuItem> l = this.getSubMenuListInRunOrder();
            if(user != null)
            {
                l = SysMenuApi.checkMenuList(l, user);
            }
            if(l.isEmpty())
            {
                SysMenuApi.getLogger().warn("No SubMenu found for MenuItem:" + this.id + " with empty MRL");
                return this.id;
            }
            for(SysMenuItem menu : l)
            {
                if(user != null && Boolean.FALSE.equals(SysMenuApi.checkMenuPermission(menu, user)))
                {
                    continue;
                }
                ret = menu.getEndMrlId(user);
                if(ret == -1)
                {
                    continue;
                }
                break;
            }
        }
        else
        {
            if(!Util.isNumber(this.mrl))
            {
                return this.id;
            }
            SysMenuItem tmp = this.getSubMenu(Integer.parseInt(this.mrl));
            if(tmp == null)
            {
                SysMenuApi.getLogger().warn("Invalid SubMenuId(" + this.mrl + ") for Mrl in MenuItem:" + this.id);
                this.setMrl("");
                ret = this.getEndMrlId(user);
            }
            else
            {
                ret = tmp.getEndMrlId(user);
            }
        }
        if(SysMenuApi.getInstance().getMenu(ret).getMrl() == null)
        {
            SysMenuApi.getLogger().warn("Invalid MenuTree, Invalid path found, start from " + this.id + " end with " + ret);
        }
        return ret;
    }

    /**
     * Set the MRL for this menu
     *
     * @param mrl MRL string for this menu, containing possible URL
     */
    public void setMrl(String mrl)
    {
        this.mrl = mrl;
    }

    /**
     * @return description for this menu
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Set the description for this menu
     *
     * @param description menu description
     */
    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * @return display order among same-level menu
     */
    public int getDisplayOrder()
    {
        return displayOrder;
    }

    /**
     * Set display order of menu
     *
     * @param displayOrder menu display order
     */
    public void setDisplayOrder(int displayOrder)
    {
        this.displayOrder = displayOrder;
    }

    /**
     * @return run order among same-level menu
     */
    public int getRunOrder()
    {
        return runOrder;
    }

    /**
     * Set run order of this menu
     *
     * @param runOrder menu run order
     */
    public void setRunOrder(int runOrder)
    {
        this.runOrder = runOrder;
    }

    /**
     * @return the parent menu of this menu
     */
    public Integer getParentId()
    {
        return this.parentId;
    }
    /**
     * Finds the id of this menu or of its nearest ancestor on the given level
     * @param level
     * @return the menu id, or null if no such menu exists
     */
    public Integer getParentId(int level){
        if(this.level==level)
            return this.id;
        SysMenuItem tmp=this;
        while(null!=tmp.getParentId()){
            tmp=SysMenuApi.getInstance().getMenu(tmp.getParentId());
            if(tmp.getLevel()==level)
                return tmp.getId();
        }
        return null;
    }

    /**
     * Set the parent id for this menu
     *
     * @param parentId the id of the parent menu for this menu
     */
    public void setParentId(Integer parentId)
    {
        this.parentId = parentId;
    }

    public int getLevel()
    {
        return level;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    public Map<Integer, SysMenuItem> getSubTreeMap()
    {
        return this.subTreeHash;
    }

    public void setParam(String param)
    {
        if(param != null)
        {
            try
            {
                Map m = Util.String2Map(param, ",", "=", String.class, String.class, null, true);
                this.paramMap.clear();
                this.paramMap.putAll(m);
            }
            catch(Exception ex)
            {
                SysMenuApi.getLogger().warn("Invalid mrl param : " + param + " for MenuItem : " + id);
            }
        }
    }

    private String getParam()
    {
        String ret = Util.Map2String(this.paramMap, ",", "=", true);
        return "".equals(ret) ? null : ret;
    }

    /**
     * @return params represent in map, empty if no param for this menu
     */
    public Map<String, String> getParamMap()
    {
        return this.paramMap;
    }

    public Map<String, Integer> getSecurityUnitsMap()
    {
        return this.unitsPerm;
    }

    private String getSecurity_units()
    {
        if(unitsPerm.containsKey(ALWAYS_SHOW))
        {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        Iterator<String> it = unitsPerm.keySet().iterator();
        boolean first = true;
        while(it.hasNext())
        {
            if(!first)
            {
                sb.append(",");
            }
            first = false;
            String k = it.next();
            sb.append(k);
            Integer i = unitsPerm.get(k);
            String r = this._parsePermission(i.intValue());
            if(r != null)
            {
                sb.append(":").append(r);
            }
        }
        String s = sb.toString();
        return "".equals(s) ? null : s;
    }

    /**
     * Parse comma separated security units, each optionally followed by ":"
     * and its permission letters. An empty string makes the menu always shown.
     *
     * @param security_units the string input
     */
    public void setSecurity_units(String security_units)
    {
        if("".equals(security_units))
        {
            this.unitsPerm.put(ALWAYS_SHOW, 255);
        }
        else
        {
            try
            {
                Map m = Util.String2Map(security_units, ",", ":", String.class, String.class, null, true);
                if(m != null)
                {
                    unitsPerm.clear();
                    Iterator<String> it = m.keySet().iterator();
                    while(it.hasNext())
                    {
                        String k = it.next();
                        unitsPerm.put(k, this._parsePermission((String) m.get(k)));
                    }
                }
            }
            catch(Exception ex)
            {
                SysMenuApi.getLogger().warn("Invalid permission param : " + security_units + " for MenuItem : " + id);
            }
        }

    }

    /*
     * R:0X01(ReadOnly)
     * A:0X02(Add)
     * M:0X04(Modify)
     * D:0X08(Delete)
     * null or empty grants all of them
     */
    private int _parsePermission(String str)
    {
        int ret = 0;
        if(str == null || "".equals(str))
        {
            return 0x0F;
        }
        if(str.indexOf("R") >= 0)
        {
            ret |= Security.READ;
        }
        if(str.indexOf("A") >= 0)
        {
            ret |= Security.ADD;
        }
        if(str.indexOf("M") >= 0)
        {
            ret |= Security.MODIFY;
        }
        if(str.indexOf("D") >= 0)
        {
            ret |= Security.DELETE;
        }
        return ret;
    }

    /*
     * R:0X01(ReadOnly)
     * A:0X02(Add)
     * M:0X04(Modify)
     * D:0X08(Delete)
     * returns null when all of them are set
     */
    private String _parsePermission(int pms)
    {
        StringBuffer sb = new StringBuffer();
        if((pms & Security.READ) != 0)
        {
            sb.append('R');
        }
        if((pms & Security.ADD) != 0)
        {
            sb.append('A');
        }
        if((pms & Security.MODIFY) != 0)
        {
            sb.append('M');
        }
        if((pms & Security.DELETE) != 0)
        {
            sb.append('D');
        }
        return (sb.length() == 4) ? null : sb.toString();
    }

    static class SysMenuComparator implements Comparator<SysMenuItem>
    {

        private String sortField = null;

        /**
         *
         * @param sortField (runOrder/dispOrder/displayOrder)
         */
        public SysMenuComparator(String sortField)
        {
            this.sortField = sortField;
        }

        public int compare(SysMenuItem o1, SysMenuItem o2)
        {
            if("runOrder".equalsIgnoreCase(sortField))
            {
                int r = o1.getRunOrder() - o2.getRunOrder();
                return r == 0 ? o1.getId() - o2.getId() : r;
            }
            else if("dispOrder".equalsIgnoreCase(sortField) || "displayOrder".equalsIgnoreCase(sortField))
            {
                int r = o1.getDisplayOrder() - o2.getDisplayOrder();
                return r == 0 ? o1.getId() - o2.getId() : r;
            }
            else
            {
                return 0;
            }
        }

    }
}
