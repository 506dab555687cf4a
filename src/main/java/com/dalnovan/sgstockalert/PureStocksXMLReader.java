package com.dalnovan.sgstockalert;

import android.util.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Matches on localName, so the parser must be namespace-aware, or names arrive empty.
 */
public class PureStocksXMLReader extends DefaultHandler {
  // ===========================================================
  // Fields
  // ===========================================================
  private boolean in_alert = false;
  private boolean in_stock = false;
  private boolean in_pk = false;
  private boolean in_name = false;
  private boolean in_code = false;

  ArrayList<Stock> stockList;
  int pk;
  String code, name;
 
  public ArrayList<Stock> getParsedData() {
      return this.stockList;
  }

  // ===========================================================
  // Methods
  // ===========================================================
  @Override
  public void startDocument() throws SAXException {
      // Reset on every parse, so getParsedData returns only the latest document's stocks, and null
      // before any parse.
      this.stockList = new ArrayList<Stock>();
      pk = 0;
      name = "";
      code = "";
  }

  @Override
  public void endDocument() throws SAXException {
  // Nothing to do
  }

  /** Gets be called on opening tags like:
   * <tag>
   * Can provide attribute(s), when xml was like:
   * <tag attribute="attributeValue">*/

  @Override
  public void startElement(String namespaceURI, String localName,
        String qName, Attributes atts) throws SAXException {
    if (localName.equals("ALERT")) {
        this.in_alert = true;
  	} else if (localName.equals("stock")) {
      this.in_stock = true;
      pk = 0;
      name = "";
      code = "";
  	} else if (localName.equals("pk")) {
      this.in_pk = true;
    } else if (localName.equals("name")) {
      this.in_name = true;
    } else if (localName.equals("code")) {
        this.in_code = true;
    }
  }

  /** Gets be called on closing tags like:
   * </tag> */
  @Override
  public void endElement(String namespaceURI, String localName, String qName)
        throws SAXException {

     if (localName.equals("ALERT")) {
        this.in_alert = false;
   	} else if (localName.equals("stock")) {
	  this.in_stock = false;
	  // A stock is added at its closing tag, from the pk, name and code read inside it.
	  Stock s =  new Stock(pk, name, code);
	  Log.d("Stock", s.toString());
	  this.stockList.add(s);
    } else if (localName.equals("pk")) {
      this.in_pk = false;
    } else if (localName.equals("name")) {
      this.in_name = false;
    } else if (localName.equals("code")) {
        this.in_code = false;
    }
  }

  @Override 
  public void characters(char[] ch, int start, int length)
  { 
	  String xmlElementValue = new String(ch, start, length);
	 	  
	  // pk is checked first, and its text must be a plain integer or parseInt throws. The parser
	  // may hand an element's text over in several chunks, so each chunk is appended.
	  if ( in_pk ) 
        this.pk = Integer.parseInt(this.pk + xmlElementValue);
      else if ( in_name ) 
        this.name += xmlElementValue;
      else if (in_code)
          this.code += xmlElementValue;
      else if ( in_stock ) {
      }
  } 
}
