/*
 * Keeps launch parameters from the starting Intent in an XML file in the app's files directory,
 * and mirrors them in a static in-memory map. CreateLaunchConfig fills the map and rewrites the
 * file from Intent extras. On a restart Intent it first tries ReadLaunchConfig, which reloads the
 * map from the existing file's Game element. AddLaunchConfig changes one key in both the map and
 * the file, and GetLaunchConfigValue reads only the map, so values exist only after one of the
 * other methods has run in this process. The file holds a Root element with a Game element whose
 * attributes carry the values.
 */
package com.gardetia.launcher.common;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LaunchConfig {

	/**
	 * Shared store read by GetLaunchConfigValue. Keys match the Game attribute names, except that
	 * the Name attribute is stored as "GameName". Nothing clears it, so keys from earlier calls
	 * stay until overwritten.
	 */
	public static HashMap<String,String>  mLaunchConfigMap = new HashMap<String,String>();
	
	/**
	 * Reset from the "RestartAPK" Intent extra on every CreateLaunchConfig call; it is false when
	 * the extra is absent.
	 */
	public static boolean bRestartAPK = false;
	
	public final static String TAG = "LaunchConfig";
	
	/**
	 * Returns true only when the file was freshly written. On a restart with a readable file it
	 * returns false even though the map was loaded, so false alone does not mean failure. Any
	 * exception is printed and gives false, possibly after the old file was already deleted.
	 */
	public static boolean CreateLaunchConfig(Activity act)
	{
		boolean bRet = false;
		try
		{	
			//检测是否是重启，状态，bRestartAPK
			bRestartAPK = act.getIntent().getBooleanExtra("RestartAPK", false);
			if(bRestartAPK)
			{
				String strAct = "CreateLaunchConfig ";
				Log.e(TAG, strAct+ "Not create launchconfig for restart action");
				// Example: with RestartAPK=true and an existing file that has a Game element, the
				// map is loaded and false is returned without touching the file. If reading fails,
				// control falls through and the file is rebuilt from the Intent.
				boolean bReadRet = LaunchConfig.ReadLaunchConfig(act);
				if(bReadRet)
				{
					return false;
				}
				
				Log.e(TAG, "ReadLaunchConfig failed, need create again");
			}
			

			String strConfig = act.getFilesDir().getAbsolutePath() +  File.separator + 
						MainCommon.LAUNCHCONFIG_FILENAME;
			String strAct = "CreateLaunchConfig: ";
			Log.e(TAG, strAct + strConfig);
			File launchConfigFile = new File(strConfig);	
			// The old file is removed before writing, so if writing then fails, no file remains
			// for a later ReadLaunchConfig.
			if(launchConfigFile.exists())
			{
				launchConfigFile.delete();
				Log.e(TAG, "Delete Old LaunchConfig: " + strConfig);
			}
			if(act != null && act.getIntent() != null)
			{
				String strGameParam = act.getIntent().getStringExtra("GameParam");
				String Game = act.getIntent().getStringExtra("Game");
				// Missing extras become empty strings, so the map never holds null and
				// setAttribute gets a value for every attribute.
				if(strGameParam == null)
				{
					strGameParam = "";
				}
				if(Game == null)
				{
					Game = "";
				}
				
				String UserRegion = act.getIntent().getStringExtra("UserRegion");
				String ThirdAccount = act.getIntent().getStringExtra("ThirdAccount");
				String DownloadUrl = act.getIntent().getStringExtra("DownloadUrl");
				String ProxySocksHost = act.getIntent().getStringExtra("ProxySocksHost");
				String ProxySocksPort = act.getIntent().getStringExtra("ProxySocksPort");
				String ProxyUserName = act.getIntent().getStringExtra("ProxyUserName");
				String ProxyPassword = act.getIntent().getStringExtra("ProxyPassword");

				if(UserRegion == null)
				{
					UserRegion = "";
				}
				if(ThirdAccount == null)
				{
					ThirdAccount = "";
				}
				if(DownloadUrl == null)
				{
					DownloadUrl = "";
				}				
				if(ProxySocksHost == null)
				{
					ProxySocksHost = "";
				}
				if(ProxySocksPort == null)
				{
					ProxySocksPort = "";
				}
				if(ProxyUserName == null)
				{
					ProxyUserName = "";
				}
				if(ProxyPassword == null)
				{
					ProxyPassword = "";
				}
				Log.e(TAG,"CreateLaunchConfig ThirdAccount="+ThirdAccount+ ", ProxySocksHost="+ProxySocksHost+ ", ProxySocksPort="+ProxySocksPort
						+ ", UserRegion=" + UserRegion);
				// The map is filled before the XML is built, so if the XML step throws, the map
				// already holds the new values while the method returns false.
				mLaunchConfigMap.put("GameParam", strGameParam);
				mLaunchConfigMap.put("GameName", Game);	
				mLaunchConfigMap.put("UserRegion", UserRegion);
				mLaunchConfigMap.put("ThirdAccount", ThirdAccount);
				mLaunchConfigMap.put("DownloadUrl", DownloadUrl);
				mLaunchConfigMap.put("ProxySocksHost", ProxySocksHost);
				mLaunchConfigMap.put("ProxySocksPort", ProxySocksPort);
				mLaunchConfigMap.put("ProxyUserName", ProxyUserName);
				mLaunchConfigMap.put("ProxyPassword", ProxyPassword);				
				
				
				
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.newDocument();
				Element root = doc.createElement("Root");
				doc.appendChild(root);
				Element GameNode = doc.createElement("Game");
				GameNode.setAttribute("Name", Game);
				GameNode.setAttribute("GameParam", strGameParam);
				GameNode.setAttribute("UserRegion", UserRegion);
				GameNode.setAttribute("ThirdAccount", ThirdAccount);
				GameNode.setAttribute("DownloadUrl", DownloadUrl);
				GameNode.setAttribute("ProxySocksHost", ProxySocksHost);
				GameNode.setAttribute("ProxySocksPort", ProxySocksPort);
				GameNode.setAttribute("ProxyUserName", ProxyUserName);
				GameNode.setAttribute("ProxyPassword", ProxyPassword);
				root.appendChild(GameNode);
				
				TransformerFactory factory = TransformerFactory.newInstance();
				Transformer former = factory.newTransformer();
				former.setOutputProperty("encoding", "UTF-8");
				former.setOutputProperty("indent", "yes");
				// Try-with-resources closes the writer, so the output is flushed before success is
				// logged.
				try (PrintWriter writer = new PrintWriter(new FileOutputStream(launchConfigFile))) {
					former.transform(new DOMSource(doc), new StreamResult(writer));
				}
				Log.e(TAG, "CreateLaunchConfig Finish: Game=" + Game + " GameParam=" + strGameParam);

				bRet = true;
			}

		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		
		return bRet;
	}
	
	/**
	 * Returns true if a Game child of the root was found; a missing file returns false without an
	 * exception. Only GameParam, Name, UserRegion, ThirdAccount, DownloadUrl and IgnoreUpdate are
	 * read back, so the proxy attributes written by CreateLaunchConfig do not reach the map here.
	 */
	public static boolean ReadLaunchConfig(Activity act)
	{
		boolean bRet =false;
		String strConfig = act.getFilesDir().getAbsolutePath() +  File.separator + 
						MainCommon.LAUNCHCONFIG_FILENAME;	
		try
		{
			File openFile = new File(strConfig);
			if(openFile != null && openFile.exists())
			{
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(openFile);
				Element root = doc.getDocumentElement();

				final NodeList Nodes = root.getChildNodes();
				// Only element children count, so whitespace text nodes from the indented output
				// are skipped. If several Game elements exist, each one overwrites the map, so the
				// last one wins.
				for(int i=0;i<Nodes.getLength();i++)
				{
					if(Nodes.item(i).getNodeType()==Node.ELEMENT_NODE)
					{
						Element el = (Element)Nodes.item(i);	
						String NodeName = el.getNodeName();
						if(NodeName.equalsIgnoreCase("Game"))
						{
							bRet = true;
							String GameParam = el.getAttribute("GameParam");	
							// DOM getAttribute returns an empty string for an absent attribute, so
							// these checks keep the empty default. IgnoreUpdate, which
							// CreateLaunchConfig never writes, reads as "" unless AddLaunchConfig
							// added it.
							if(GameParam == null)
							{
								GameParam = "";
							}
							mLaunchConfigMap.put("GameParam", GameParam);
							String Game = el.getAttribute("Name");	
							if(Game == null)
							{
								Game = "";
							}
							mLaunchConfigMap.put("GameName", Game);	
							
							String UserRegion = el.getAttribute("UserRegion");	
							if(UserRegion == null)
							{
								UserRegion = "";
							}
							mLaunchConfigMap.put("UserRegion", UserRegion);		
							String strAct = "CreateLaunchConfig ";
							Log.e(TAG,strAct+ "Load From Restart, UserRegion="+UserRegion);
							
							String ThirdAccount = el.getAttribute("ThirdAccount");	
							if(ThirdAccount == null)
							{
								ThirdAccount = "";
							}
							mLaunchConfigMap.put("ThirdAccount", ThirdAccount);										
							Log.e(TAG,strAct+ "Load From Restart, ThirdAccount="+ThirdAccount);		
							
							String DownloadUrl = el.getAttribute("DownloadUrl");	
							if(DownloadUrl == null)
							{
								DownloadUrl = "";
							}
							mLaunchConfigMap.put("DownloadUrl", DownloadUrl);										
							Log.e(TAG,strAct+ "Load From Restart, DownloadUrl="+DownloadUrl);	
							String IgnoreUpdate = el.getAttribute("IgnoreUpdate");		
							if(IgnoreUpdate == null)
							{
								IgnoreUpdate = "";
							}
							mLaunchConfigMap.put("IgnoreUpdate", IgnoreUpdate);										
							Log.e(TAG,strAct+ "Load From Restart, IgnoreUpdate="+IgnoreUpdate);							
							
						}
					}
				}	
			}
		}
		catch(Exception ex)
		{
			// If parsing fails part-way, the result is forced to false, but map entries already
			// put stay in place.
			ex.printStackTrace();
			bRet = false;
		}
		
		
		return bRet;
	}
	
	
	/**
	 * Unknown keys give "" rather than null, matching the empty-string defaults used elsewhere.
	 */
	public static String GetLaunchConfigValue(String key)
	{
		if(!mLaunchConfigMap.containsKey(key))
		{
			return "";
		}
		return mLaunchConfigMap.get(key);
	}
	
	/**
	 * Does nothing for a null context or a null or empty key or value, so this method cannot set a
	 * value to empty. The map is updated before the file is parsed, so if the file is missing or
	 * unreadable the exception is printed and the in-memory value changes while the file does not.
	 */
	public static void AddLaunchConfig(Context act, String key, String value)
	{
		try
		{
			if(act == null || key == null || key.isEmpty() || value == null || value.isEmpty())
			{
				return;
			}
			
			String strConfig = act.getFilesDir().getAbsolutePath() +  File.separator + 
						MainCommon.LAUNCHCONFIG_FILENAME;
			String strAct = "AddLaunchConfig: ";
			Log.e(TAG, strAct + strConfig);
			File launchConfigFile = new File(strConfig);	
			//先把内存的表修改，再输出到文件上
			mLaunchConfigMap.put(key, value);


			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(launchConfigFile);
			Element root = doc.getDocumentElement();
			final NodeList Nodes = root.getChildNodes();
			// Only the first Game element gets the attribute. With no Game element, the file is
			// rewritten with unchanged content.
			for(int i=0;i<Nodes.getLength();i++)
			{
				if(Nodes.item(i).getNodeType()==Node.ELEMENT_NODE)
				{
					Element el = (Element)Nodes.item(i);	
					String NodeName = el.getNodeName();
					if(NodeName.equalsIgnoreCase("Game"))
					{
						el.setAttribute(key, value);	
						break;
					}
				}
			}
					
			
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer former = factory.newTransformer();
			former.setOutputProperty("encoding", "UTF-8");
			former.setOutputProperty("indent", "yes");
			// Replaces the whole file with the modified document.
			try (PrintWriter writer = new PrintWriter(new FileOutputStream(launchConfigFile))) {
				former.transform(new DOMSource(doc), new StreamResult(writer));
			}
	
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}		
		
		return;
	}
	
}
