package com.zaltador.core.xml;

import java.util.List;

/**
 * A SAX parser that collects the records it reads into a list.
 */
public interface CollectionParser
{
	/**
	 * The records collected so far. The List is raw, so callers cast the elements.
	 */
	public List getList();
	
	public void parseEndElement(String uri, String localName, String name, String value);
}
