package com.selverel.haircolor;

import android.util.Log;

import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a plist whose array holds one dict per color; each such dict becomes a ColorData.
 */
public class HistHandler extends DefaultHandler
{
	private List<ColorData> colors;   
	private ColorData hs;
	private final static String TAG = "HistHandler";
	private StringBuffer str = null;
	private boolean buffering = false;
    private boolean arrayStarted = false;
    private boolean dictStarted = false;
    
    String key;
	@Override 
	public void startDocument() throws SAXException 
	{ 
	    this.colors = new LinkedList<ColorData>(); 
	     
	    str = new StringBuffer();
	    Log.d(TAG, "histhandler, document created");
	} 

	@Override 
	public void endDocument() throws SAXException 
	{ 
	     
	} 

	/** Gets be called on opening tags like: 
	 * <tag> 
	 * Can provide attribute(s), when xml was like: 
	 * <tag attribute="attributeValue">*/ 
	@Override 
	public void startElement(String namespaceURI, String localName, 
	              String qName, Attributes atts) throws SAXException 
	{ 
	    // A dict seen before any array starts no record.
	    if (localName.equals("dict") && arrayStarted) 
	    { 
	        this.dictStarted = true; 
	        this.hs = new ColorData(); 
	    } 
	    if(localName.equals("array"))
	    {
	    	arrayStarted = true;
	    }
	    
	    // The name of the current identifier is always notated by <key>, so checking on 
	    // <key> indicates that the next property's name is found in characters(..). 
	    // Value tags like <string> also flush the buffer here. 
	    else if (localName.equals("string") || localName.equals("integer") || localName.equals("data")) 
	    { 
	        buffering = true; 
	        // Clearing here keeps text from earlier elements out of this value.
	        str.delete(0, str.length()); 
	    } 
	    else if (localName.equals("key")) 
	    { 
	        buffering = true; 
	        // With key null, the closing </key> skips the value branch and falls to the last
	        // branch, which stores the text as the key name.
	        str.delete(0, str.length()); key=null;
	    } 
	     
	} 

	/** Gets called with the text content between tags */ 
	@Override 
	public void characters(char[] ch, int start, int length) 
	{ 
	    if (this.buffering) 
	    { 
	        this.str.append(ch, start, length);
	    } 

	} 

	/** Gets be called on closing tags like: 
	 * </tag> */ 
	@Override 
	public void endElement(String namespaceURI, String localName, String qName) 
	                                                       throws SAXException 
	{ 
	    String val = str.toString();
	    // buffering stays true after </key>, so an empty <true/> or <false/> also closes here and
	    // the premium branch parses its tag name. Number keys throw NumberFormatException on
	    // non-integer text.
	    if(buffering && key!=null)
		{
			buffering=false;
		  	if (key.equals("bhistogram")) 
		    {
		        hs.bhistogramStr = val; 
		    } 
		    else if (key.equals("colorhistogram")) 
		    {
		        hs.colorhistogramStr = val; 
		    } 
		    else if (key.equals("colortype")) 
		    {
		        hs.colortype = Integer.parseInt(val); 
		    } 
		    else if (key.equals("ghistogram")) 
		    {
		        hs.ghistogramStr = val; 
		    } 
		    else if(key.equals("meantargetB"))
		    {
		    	hs.meantargetB = Integer.parseInt(val);
		    }
		    else if(key.equals("meantargetG"))
		    {
		    	hs.meantargetG = Integer.parseInt(val);
		    }
		    else if(key.equals("meantargetR"))
		    {
		    	hs.meantargetR = Integer.parseInt(val);
		    } 
		    else if (key.equals("rhistogram")) 
		    {
		        hs.rhistogramStr = val; 
		    } 
		    else if (key.equals("thumb")) 
		    {
		        hs.thumb = val;
		    } 
		    else if (key.equals("totalpixels")) 
		    {
		        hs.totalpixels = Integer.parseInt(val);
		    }
		    else if (key.equals("premium")) 
		    {
		        // plist booleans are the <true/> and <false/> tags themselves
		        hs.premium = Boolean.parseBoolean(localName);
		    }
		}
	    else if (localName.equals("dict") && dictStarted) 
	    {
	        // buffering is false after the last value, so </dict> reaches this branch and finishes
	        // the record.
	        this.dictStarted = false;
	        // All four histogram strings must have been read by now.
	        this.hs.update();
	        this.colors.add(hs); 
	    }
	    
	    else if(buffering && localName.equals("key"))
	    {
	    	key = val;
	    }
	} 

	public List<ColorData> getColors() 
	{ 
        // Returns the live list, which is null until startDocument runs.
        return this.colors; 
	} 
}
