/*
 * Collects a list of records from XML, where each occurrence of the element named startEndElement
 * is one record. Between a record's start and end tags, the ends of the other elements set fields
 * on the current record through the inherited setValue. The end of the record element adds the
 * record to the list and clears the current target. The first record fills the object passed to
 * the constructor, and each later record gets a new instance made with its class's no-argument
 * constructor.
 */
package com.zaltador.core.xml;

import com.zaltador.logging.Log;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class ShallowReflectionSAX<T> extends SAXReflectionParser implements CollectionParser
{
	private static final boolean DEBUG = true;
	private static final String LOGTAG = "ShallowReflectionSAX";
	
	
	/**
	 * Starts as the constructor's object and is set to null after each record ends.
	 */
	private Object target;
	private String startEndElement;
	private final ArrayList list;

	
	public ShallowReflectionSAX(T t, String startEndElement)
	{
		super(t);
		list = new ArrayList();
		this.startEndElement = startEndElement;
		this.target = t;
	}

	
	@Override
	public Object parse(byte[] buffer) throws Exception
	{
		return parseList(buffer);
	}
	
	public List<T> parseList(byte[] buffer) throws Exception
	{
		super.parse(buffer);
		
		return list;
	}
	
	@Override
	public List<T> getList()
	{
		return list;
	}

	
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException
	{
		if(DEBUG)
		{
			Log.d(LOGTAG, "startElement.localName=" + localName);
		}
		
		super.startElement(uri, localName, name, attributes);
		
		// A new instance is made only once the previous record has ended and cleared target.
		if( localName.equals(startEndElement) && target == null )
		{
			try
			{
				Class<? extends Object> clazz = object.getClass();
				target = clazz.newInstance();
			}
			catch (InstantiationException e)
			{
				Log.e(LOGTAG, e);
				throw new RuntimeException(e);
			}
			catch (IllegalAccessException e)
			{
				Log.e(LOGTAG, e);
				throw new RuntimeException(e);
			}
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException
	{
		if(DEBUG)
		{
			Log.d(LOGTAG, "endElement=" + localName);
		}
		
		// The text must be read before super.endElement clears the buffer.
		String value = text.toString();
		
		super.endElement(uri, localName, name);
		
		parseEndElement(uri, localName, name, value);
	}

	
	@Override
	public void parseEndElement(String uri, String localName, String name, String value)
	{
		if(DEBUG)
		{
			Log.d(LOGTAG, "endElement=" + localName);
		}
		
		if( localName.equals(startEndElement) )
		{
			list.add(target);
			target = null;
		}
		else
		{
			// Field ends outside any record pass a null target, which setValue skips.
			boolean set = super.setValue(target, localName, value);
			if(set == false)
			{
				if(DEBUG)
				{
					Log.d(LOGTAG, "parseEndElement.endElement=" + localName);
					Log.d(LOGTAG, "value=" + value);
				}
			}
		}
	}

}
