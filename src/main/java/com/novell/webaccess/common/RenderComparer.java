/*
 * Implements the Provider interface with empty lifecycle methods and a service() that answers any
 * request carrying a render parameter with a fixed tree of ten folders. When render is XSL, the
 * tree is handed to the request as an XML byte stream. For any other value, it is written into
 * clientProps as Folder.n.field keys plus a count and two provider entries. Requests without the
 * parameter return false and are left to other handling. No state is kept between calls, so each
 * call behaves the same.
 */
package com.novell.webaccess.common;

import java.io.ByteArrayInputStream;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Declares no fields or constructors, so the implicit public no-argument constructor is the one a
 * reflective getConstructor(new Class[0]) lookup, as in loadProvider(), finds.
 */
public class RenderComparer implements Provider
{

	//////////////////////////////////////////////////////////
	// Provider interface implementation
    //////////////////////////////////////////////////////////
    
    //////////////////////////////////////////////////////////
    /**
     * Provider initialization; nothing to do.
     */
	public void init(ProviderContext providerContext)
	{
	}
	
	//////////////////////////////////////////////////////////
	/**
    * Nothing to release.
	*/
	public void destroy(int iMode)	
	{
	}


    //////////////////////////////////////////////////////////
	/**
     * Called before service.
     * @return always 0
     */
	public int preService(HttpServletRequest req, 
						  HttpServletResponse res,
						  Properties clientProps) 
	{
		// The arguments are ignored, and the result is 0 on every call.
		return 0;
	}
    

    //////////////////////////////////////////////////////////
	/**
     * Called after service; nothing to do.
     */
	public void postService(HttpServletRequest req,
							Properties clientProps,
							boolean bSuccess)
	{
	}


	//////////////////////////////////////////////////////////
	/**
	 * Supplies a fixed folder list, either as XML or as properties,
	 * depending on the render query parameter.
	 * @return true if this provider processed the request.
	 */
	public boolean service(	HttpServletRequest req, 
							UserInfo userInfo, 						  
							Properties clientProps)
	{
		// getParameter returns null only when render is absent; an empty value counts as present
		// and takes the properties branch below.
		String strRender = req.getParameter("render");
		
		// if the render query parameter isn't present, the request is not handled here
		if(strRender==null)
			return false;
		
		// The match is exact and case sensitive, so a value such as xsl takes the properties
		// branch instead.
		if(strRender.equals("XSL"))
		{
			// The document nests ten Folder elements under one FolderList: ids 1 to 5, 8, 9, 10,
			// 15 and 16. The first is at level 1 with parentId 0, and the rest are at level 2
			// under parent 1, the same data the properties branch writes.
			String strValue = "<?xml version=\"1.0\"?><Novell><WebAccess><Provider_GWAP><FolderList><Folder><hasSubfolders>true</hasSubfolders><id>1</id><isExpanded>true</isExpanded><level>1</level><name>Pat Sample</name><parentId>0</parentId><type>Folder.USER</type></Folder><Folder><id>2</id><level>2</level><name>Mailbox</name><parentId>1</parentId><type>Folder.UNIVERSAL</type></Folder><Folder><id>3</id><level>2</level><name>Sent Items</name><parentId>1</parentId><type>Folder.SENTITEMS</type></Folder><Folder><id>4</id><level>2</level><name>Calendar</name><parentId>1</parentId><type>Folder.CALENDAR</type></Folder><Folder><hasSubfolders>true</hasSubfolders><id>5</id><level>2</level><name>Documents</name><parentId>1</parentId><type>Folder.DOCUMENTS</type></Folder><Folder><id>8</id><level>2</level><name>Task List</name><parentId>1</parentId><type>Folder.TASKLIST</type></Folder><Folder><id>9</id><level>2</level><name>Work In Progress</name><parentId>1</parentId><type>Folder.WORKINPROGRESS</type></Folder><Folder><hasSubfolders>true</hasSubfolders><id>10</id><level>2</level><name>Cabinet</name><parentId>1</parentId><type>Folder.CABINET</type></Folder><Folder><id>15</id><level>2</level><name>Test2</name><parentId>1</parentId><type>Folder.NORMAL</type></Folder><Folder><id>16</id><level>2</level><name>Trash</name><parentId>1</parentId><type>Folder.TRASH</type></Folder></FolderList></Provider_GWAP></WebAccess></Novell>";
			// getBytes() with no argument uses the platform default charset; the text holds only
			// ASCII characters, so each character becomes one byte.
			ByteArrayInputStream stream = new ByteArrayInputStream(strValue.getBytes());
			
			// hand the XML to the request
		    ((I18NServletRequest)req).setXmlInputStream(stream); 		
		}
		else
		{
			// Slot 1 is the root folder: expanded, with subfolders, level 1, parentId 0. Each key
			// is built by concatenation, giving for example Folder.1.hasSubfolders, and a put for
			// a key already in clientProps replaces its value.
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("1").append(".").append("hasSubfolders").toString(),
				"true");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("1").append(".").append("id").toString(),
				"1");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("1").append(".").append("isExpanded").toString(),
				"true");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("1").append(".").append("level").toString(),
				"1");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("1").append(".").append("name").toString(),
				"Pat Sample");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("1").append(".").append("parentId").toString(),
				"0");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("1").append(".").append("type").toString(),
				"Folder.USER");
				
			
			// Slot numbers are not folder ids: slot 10 holds id 16, the last folder of the XML
			// form. Slots are written out of order (1, 10, 2, 3, ...), which is harmless because
			// clientProps is looked up by key.
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("10").append(".").append("id").toString(),
				"16");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("10").append(".").append("level").toString(),
				"2");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("10").append(".").append("name").toString(),
				"Trash");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("10").append(".").append("parentId").toString(),
				"1");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("10").append(".").append("type").toString(),
				"Folder.TRASH");
					
			
			
			// Slot 2 holds id 2, and slot and id match through slot 5.
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("2").append(".").append("id").toString(),
				"2");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("2").append(".").append("level").toString(),
				"2");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("2").append(".").append("name").toString(),
				"Mailbox");	
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("2").append(".").append("parentId").toString(),
				"1");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("2").append(".").append("type").toString(),
				"Folder.UNIVERSAL");
			
			
			// Like every slot after the first, this one has level 2 and parentId 1.
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("3").append(".").append("id").toString(),
				"3");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("3").append(".").append("level").toString(),
				"2");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("3").append(".").append("name").toString(),
				"Sent Items");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("3").append(".").append("parentId").toString(),
				"1");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("3").append(".").append("type").toString(),
				"Folder.SENTITEMS");		
				
			
			// Slot 4, id 4; no hasSubfolders key is written for it.
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("4").append(".").append("id").toString(),
				"4");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("4").append(".").append("level").toString(),
				"2");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("4").append(".").append("name").toString(),
				"Calendar");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("4").append(".").append("parentId").toString(),
				"1");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("4").append(".").append("type").toString(),
				"Folder.CALENDAR");

				
			
			// Slot 5 sets hasSubfolders to true as in the XML; slots without subfolders leave the
			// key out instead of writing false.
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("5").append(".").append("hasSubfolders").toString(),
				"true");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("5").append(".").append("id").toString(),
				"5");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("5").append(".").append("level").toString(),
				"2");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("5").append(".").append("name").toString(),
				"Documents");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("5").append(".").append("parentId").toString(),
				"1");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("5").append(".").append("type").toString(),
				"Folder.DOCUMENTS");
				
			
			// From here slot and id diverge: slot 6 holds id 8, slot 7 id 9, slot 8 id 10 and slot
			// 9 id 15, following the gaps in the XML ids.
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("6").append(".").append("id").toString(),
				"8");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("6").append(".").append("level").toString(),
				"2");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("6").append(".").append("name").toString(),
				"Task List");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("6").append(".").append("parentId").toString(),
				"1");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("6").append(".").append("type").toString(),
				"Folder.TASKLIST");
				
			
			// Slot 7 carries id 9; its name contains spaces, which stay as-is in the value.
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("7").append(".").append("id").toString(),
				"9");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("7").append(".").append("level").toString(),
				"2");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("7").append(".").append("name").toString(),
				"Work In Progress");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("7").append(".").append("parentId").toString(),
				"1");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("7").append(".").append("type").toString(),
				"Folder.WORKINPROGRESS");	
				
				
			
			
			// Slot 8 is the third and last slot with hasSubfolders set, matching id 10 in the XML.
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("8").append(".").append("hasSubfolders").toString(),
				"true");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("8").append(".").append("id").toString(),
				"10");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("8").append(".").append("level").toString(),
				"2");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("8").append(".").append("name").toString(),
				"Cabinet");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("8").append(".").append("parentId").toString(),
				"1");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("8").append(".").append("type").toString(),
				"Folder.CABINET");
				
			
			// Slot 9 holds id 15, the only slot whose type is Folder.NORMAL.
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("9").append(".").append("id").toString(),
				"15");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("9").append(".").append("level").toString(),
				"2");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("9").append(".").append("name").toString(),
				"Test2");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("9").append(".").append("parentId").toString(),
				"1");
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("9").append(".").append("type").toString(),
				"Folder.NORMAL");
				
			
			
			// count is 10, one for each of slots 1 through 10, so a loop from Folder.1 to
			// Folder.count reaches every entry; adding a slot means raising this value too.
			clientProps.put(
				new StringBuffer().append("Folder").append(".").append("count").toString(),
				"10");
			
			
			// The provider entries are set only in this branch; the XSL branch leaves clientProps
			// unchanged.
			clientProps.put("Provider.name", "GWAP");
			// The version is stored as the string 2.0, like every other value put here.
			clientProps.put("Provider.version", "2.0");
			
		}
		
		// Both branches count as handled, so once render is present the result is true whatever
		// its value.
		return true;
	} // public boolean service(req, userInfo, Properties clientProps)

	
}
