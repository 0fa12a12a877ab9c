/*
 * Fills one Java object from XML by calling its public one-argument setters, chosen by element
 * local name. The constructor scans the object's class once and maps element names to setters,
 * taking names from the setter names and then from an optional _getXMLBindings table. The SAX
 * callbacks here only track the open elements and gather text between tags. Subclasses override
 * the callbacks and call setValue, which converts the text to the setter's parameter type. Both
 * parse methods return the same object the parser was built with.
 */
package com.zaltador.core.xml;

import com.zaltador.logging.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class SAXReflectionParser extends DefaultHandler
{
	private static final boolean DEBUG = true;
	private static final String LOGTAG = SAXReflectionParser.class.getSimpleName();

	/**
	 * SimpleDateFormat is not thread-safe, so each parser has its own two instances.
	 */
	private final SimpleDateFormat dateFormatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private final SimpleDateFormat dateFormatter2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	
	
	/**
	 * Target that the setters write into and that parse returns; setterMap is built from this
	 * object's class in the constructor.
	 */
	protected Object object;
	protected HashMap<String, Method> setterMap;
	/**
	 * Holds only the characters seen since the most recent start or end tag, because both
	 * callbacks clear it.
	 */
	protected StringBuilder text;
	/**
	 * Local names of the currently open elements, pushed in startElement and popped in endElement.
	 */
	protected Stack<String> elementStack;
	
	
	public SAXReflectionParser(Object obj)
	{
		text = new StringBuilder();
		elementStack = new Stack<String>();
		
		object = obj;
		setterMap = getSetterMap(obj);
	}

	
	public Object parse(byte[] buffer) throws Exception
	{
		InputStream is = new ByteArrayInputStream(buffer);
		parse(is);
		is.close();
		return object;
	}
	public Object parse(InputStream is) throws Exception
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace awareness makes SAX fill localName, which is the key used for the element
		// stack and the setter map.
		factory.setNamespaceAware(true);
		disableExternalEntities(factory);
		SAXParser saxParser = factory.newSAXParser();
		saxParser.parse(is, this);
		return object;
	}
	
	// Keep external entities from being resolved; parsers without these features are left as they are
	private static void disableExternalEntities(SAXParserFactory factory)
	{
		try
		{
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (Exception e)
		{
			Log.e(LOGTAG, e);
		}
	}

	
	@Override
	public void startElement(String uri, String localName,
			String name, Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, name, attributes);
		
		elementStack.push(localName);
		// Since the buffer is also cleared at every end tag, a parent element's text is only what
		// follows its last child.
		text.delete(0, text.length());
	}
	
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException
	{
		super.endElement(uri, localName, name);
		
		elementStack.pop();
		
		text.delete(0, text.length());
	}
	
	@Override
	public void characters(char ch[], int start, int length)
	        throws SAXException
	{
		super.characters(ch, start, length);
	    // SAX may split one text node across several calls, so the chunks are appended rather than
	    // replacing one another.
	    text.append(ch, start, length);
	}

	
	
	/**
	 * Maps a lower-camel name to each public one-argument method whose name starts with "set", so
	 * setFooBar becomes "fooBar". When overloads share a name, the one that getMethods lists last
	 * is kept.
	 */
	protected HashMap<String, Method> getSetterMap(Object obj)
	{
		HashMap<String, Method> map = new HashMap<String, Method>();
		
		final Class clazz = obj.getClass();
		final Method[] methods = clazz.getMethods();
		
		for (int i = 0; i < methods.length; i++)
		{
			final Method method = methods[i];
			final String methodName = method.getName();
			
			if(methodName.startsWith("set"))
			{
				final Class[] parameterTypes = method.getParameterTypes();
				// setValue reads getParameterTypes()[0], so only single-argument setters are
				// mapped.
				if(parameterTypes != null && parameterTypes.length == 1)
				{
					String endElement = methodName.substring(3);

					final char[] ca = endElement.toCharArray();
					ca[0] = Character.toLowerCase(ca[0]);
					
					String varName = new String(ca);

					map.put(varName, method);
				}
			}
		}
		
		// The explicit bindings are loaded after the setter loop, so a binding's element name
		// wins over a name derived from another setter.
		loadXMLBindings(map, methods, obj);
		
		return map;
	}
	
	/**
	 * Calls the object's public _getXMLBindings method, if there is one, and adds a map entry for
	 * each row as {elementName, variableName}. A row is skipped when no method named after its
	 * variable is found. Reflection failures are printed, and any entries added before the failure
	 * stay in the map.
	 */
	private void loadXMLBindings(HashMap<String, Method> map, Method[] methods, Object parent)
	{
		Method getXMLBindingsMethod = null;
		
		for (Method method : methods)
		{
			if( method.getName().equals("_getXMLBindings") )
			{
				if(DEBUG)
				{
					Log.d(LOGTAG, "Found _getXMLBindings method.");
				}
				
				getXMLBindingsMethod = method;
				
				break;
			}
		}
		
		if(getXMLBindingsMethod != null)
		{
			try
			{
				// Called with no arguments, and the result is cast to String[][]. Each row must
				// have at least two entries.
				String[][] xmlBindings = (String[][]) getXMLBindingsMethod.invoke(parent, (Object[]) null);
				
				for (int i = 0; i < xmlBindings.length; i++)
				{
					String elementName = xmlBindings[i][0];
					String variableName = xmlBindings[i][1];
					
					if(DEBUG)
					{
						Log.d(LOGTAG, "elementName=" + elementName);
						Log.d(LOGTAG, "variableName=" + variableName);
					}
					
					Method method = findSetter(methods, variableName);
					if(method != null)
					{
						if(DEBUG)
						{
							Log.d(LOGTAG, "method.getName()=" + method.getName());
						}
						
						map.put(elementName, method);
					}					
				}
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
			catch (InvocationTargetException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds the setter name by capitalising the first letter and adding "set", so "price" gives
	 * "setPrice". It returns the first method with that name whatever its parameter count, or
	 * null.
	 */
	private Method findSetter(Method[] methods, String variableName)
	{
		char[] ca = variableName.toCharArray();
		ca[0] = Character.toUpperCase(ca[0]);
		
		String setterName = "set".concat(new String(ca));
		
		if(DEBUG)
		{
			Log.d(LOGTAG, "setterName=" + setterName);
		}
		
		for (Method m : methods)
		{
			if( m.getName().equals(setterName) )
			{
				return m;
			}
		}
		
		return null;
	}
	
	protected boolean setValue(Object object, String name, String value)
	{
		return setValue(setterMap, object, name, value);
	}
	
	/**
	 * Looks up the setter for an element name, converts the text to the setter's parameter type
	 * and invokes it. It returns true only when the setter was invoked. It returns false for a
	 * null target, empty text, an unmapped name, an unsupported type, an unparseable date or any
	 * caught conversion or reflection error.
	 */
	protected boolean setValue(HashMap<String, Method> map, Object object, String name, String value)
	{
		// A null target, such as a field outside any record, is not written.
		if(object == null)
		{
			return false;
		}
		
		if(true)
		{
			Log.d(LOGTAG, "setValue.name=" + name);
			Log.d(LOGTAG, "setValue.value=" + value);
		}

		// The emptiness check runs before trimming, so text of only spaces gets past it. For a
		// non-String setter that text then trims to "" and fails to parse.
		if(value.length() == 0)
		{
			return false;
		}
		
		Method method = map.get(name);
		if(method == null)
		{
			Log.e(LOGTAG, "setValue: Did not match Method: " + name);
			return false;
		}
		
		Class<?> type = method.getParameterTypes()[0];
		
		if(DEBUG)
		{
			Log.d(LOGTAG, "setValue.method=" + method.toString());
			Log.d(LOGTAG, "setValue.type=" + type.getSimpleName());
		}
		
		try
		{
			if(type == String.class)
			{
				// String values keep their surrounding whitespace. Only the literal "&amp;" is
				// unescaped, since the parser already resolves single-level entities.
				method.invoke(object, value.replace("&amp;", "&"));
				return true;
			}
            
			// Only non-String types are trimmed, so " 42 " for an int setter becomes 42.
			value = value.trim();
			
			if(type == boolean.class)
			{
				method.invoke(object, Boolean.parseBoolean(value));
				return true;
			}
			else if(type == int.class)
			{
				method.invoke(object, Integer.parseInt(value));
				return true;
			}
			else if(type == float.class)
			{
				method.invoke(object, Float.parseFloat(value));
				return true;
			}
			else if(type == double.class)
			{
				method.invoke(object, Double.parseDouble(value));
				return true;
			}
			else if(type == byte.class)
			{
				method.invoke(object, Byte.parseByte(value));
				return true;
			}
			else if(type == Integer.class)
			{
				method.invoke(object, new Integer(value));
				return true;
			}
			else if(type == Float.class)
			{
				method.invoke(object, new Float(value));
				return true;
			}
			else if(type == Double.class)
			{
				method.invoke(object, new Double(value));
				return true;
			}
			else if(type == Boolean.class)
			{
				method.invoke(object, new Boolean(value));
				return true;
			}
			else if(type == Byte.class)
			{
				method.invoke(object, new Byte(value));
				return true;
			}
			else if(type == BigDecimal.class)
			{
				method.invoke(object, new BigDecimal(value));
				return true;
			}
			else if(type == Date.class)
			{
				Date date = parseDate(value);
				if(date == null)
				{
					Log.e(LOGTAG, "setValue: Did not parse Date: " + value);
					return false;
				}
				method.invoke(object, date);
				return true;
			}
		}
		catch(NumberFormatException nfe)
		{
			Log.e(LOGTAG, nfe);
		}
		catch (IllegalArgumentException e)
		{
			Log.e(LOGTAG, e);
		}
		catch (IllegalAccessException e)
		{
			Log.e(LOGTAG, e);
		}
		catch (InvocationTargetException e)
		{
			Log.e(LOGTAG, e);
		}
		
		// Reached for parameter types not listed above and after any caught exception, so the
		// message may also follow a parse failure.
		Log.e(LOGTAG, "setValue: Did not match Type: " + type.getSimpleName());
		return false;
	}
	
	
	/**
	 * Tries epoch milliseconds first, then the space-separated pattern, then the 'T'-separated
	 * pattern with milliseconds. It returns null when none of them parses.
	 */
	private Date parseDate(String string)
	{
		Date date = null;
		
		// Try Parsing as Epoch time value
		try
		{
			// A whole-number string is read as milliseconds since the epoch, so "1000" means one
			// second after it.
			date = new Date(Long.parseLong(string));
		}
		catch (NumberFormatException nfe)
		{
			// If we can't pare this out, then we can go on
		}

		// Try Parsing
		if(date == null)
		{
			Log.d(LOGTAG, "Parsing: " + string);
			
			try
			{
				// The formatters use the default time zone, and parse(String) may stop before the
				// end of the input.
				date = dateFormatter1.parse(string);
			}
			catch (ParseException e1)
			{
				date = null;
			}
			
			if(date != null)
			{
				Log.d(LOGTAG, "Parsed to: " + dateFormatter1.format(date));
			}
			
			// Try another pattern
			if(date == null)
			{
				try
				{
					date = dateFormatter2.parse(string);
				}
				catch (ParseException e1)
				{
					date = null;
				}
				
				if(date != null)
				{
					Log.d(LOGTAG, "Parsed to: " + dateFormatter2.format(date));
				}
			}
		}
		
		return date;
	}	
}
