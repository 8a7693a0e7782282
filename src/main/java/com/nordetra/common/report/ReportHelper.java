/*
 * Static helpers for reports. They create an instance of each matching class file in a package
 * directory, strip HTML tags from cell text, replace substrings in a StringBuffer, and copy an
 * Enumeration's strings into an array.
 */
package com.nordetra.common.report;

import java.io.File;
import java.io.FileFilter;
import java.util.Enumeration;
import java.util.Vector;

/**
 * report related helper class
 */
public class ReportHelper {

	public static IReport[] getReports(String packageName,String baseDir)
	{
		BaseReportClassFilter brcf = new BaseReportClassFilter(packageName);
		return getReportItem(baseDir,packageName,brcf);
	}
	
	/**
	 * Instantiates the report classes found in the package directory under the base path.
	 * @param basePath
	 * @param packageName
	 * @param filter
	 */
	public static IReport[] getReportItem(String basePath,String packageName,FileFilter filter)
	{
		// Package "a.b" with base path "/cls" gives the directory "/cls/a/b" where the separator
		// is '/'.
		String packagePath = File.separatorChar+packageName.replace('.', File.separatorChar);
		File parentDir = new File(basePath + packagePath);
		File[] files = parentDir.listFiles(filter);
		
		// listFiles returns null when the path is not a readable directory, and the caller then
		// gets null.
		if (files == null) {return null;}
		
		IReport[] ri = new IReport[files.length];
		
		for (int i = 0; i < files.length; i++) {
			String name = files[i].getName();
			// "Foo.class" becomes "a.b.Foo". newInstance needs an accessible no-argument
			// constructor.
			String className = packageName + "." + name.substring(0,name.lastIndexOf(".class"));
			try {
				IReport br = (IReport) Class.forName(className).newInstance();
				ri[i] = br;
			} catch (ClassNotFoundException e) {
				// A class that fails to load leaves a null at its index, so the array still has
				// one slot per file.
				IReport.log.error("class not found : "+className+".",e);
			} catch (InstantiationException e) {
				IReport.log.error("class can not be instanted : "+className+".",e);
			} catch (IllegalAccessException e) {
				IReport.log.error("can not access initialize : "+className+".",e);
			}
		}
		return ri;
	}
	
	public static String ReportCellHtmlFilter(String cellValue)
	{
		if(cellValue==null||cellValue.equals(""))
				return cellValue;
		// "<b>x</b>y" loses "<b>" to give "x</b>y", then "</b>" to give "xy". A "<" with no later
		// ">" ends the loop and stays in the text.
		int pox1 =  cellValue.indexOf("<");
		int pox2 = cellValue.indexOf(">", pox1);
		while(pox1!=-1&&pox2!=-1)
		{
			if(pox1 !=0)
			{
				if(pox2==cellValue.length())
					cellValue = cellValue.substring(0, pox1);
				else
					cellValue = cellValue.substring(0, pox1)+cellValue.substring(pox2+1);
				
			}
			else
				cellValue = cellValue.substring(pox2+1);
			
			pox1 =  cellValue.indexOf("<");
			pox2 = cellValue.indexOf(">", pox1);
		}
		return cellValue;
	}
	
	public static StringBuffer strReplace(StringBuffer content,String source,String value)
	{
		if (source != null && value != null)
		{			
			int begin = content.indexOf(source);
			while (begin >= 0)
			{
				content = content.replace(begin, begin + source.length(), value);
				// searched on after the value, so a value holding source is not replaced again
				begin = content.indexOf(source, begin + value.length());
			}
		}
		return content;
	}

	public static String[] iterator2Array(Enumeration enums)
	{
		Vector<String> c = new Vector<String>();
		while(enums.hasMoreElements())
			c.add(enums.nextElement().toString());

		// An empty enumeration returns null, not an empty array.
		if(c.size()>0)
			return c.toArray(new String[0]);
		return null;
	}
}
