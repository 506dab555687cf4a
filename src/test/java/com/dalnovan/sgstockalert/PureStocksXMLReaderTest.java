/*
 * Runs the stock-list XML from MainActivity.UPDATEDB_URL through a namespace-aware SAX reader that
 * uses PureStocksXMLReader as its content handler. It then checks the Stock objects the handler
 * collected, in document order.
 */
package com.dalnovan.sgstockalert;

import static org.junit.Assert.assertEquals;

import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.XMLReader;
import org.xml.sax.InputSource;

public class PureStocksXMLReaderTest extends AppTestBase {

	@Test
	public void eachStockElementGivesItsOwnStock() throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		XMLReader xr = spf.newSAXParser().getXMLReader();
		PureStocksXMLReader handler = new PureStocksXMLReader();
		xr.setContentHandler(handler);
		xr.parse(new InputSource(new java.io.StringReader(get(MainActivity.UPDATEDB_URL))));
		List<Stock> stocks = handler.getParsedData();
		// The seven stocks keep file order: the first and the seventh are checked by primary key
		// and code, and the first also by name.
		assertEquals(7, stocks.size());
		assertEquals(1, stocks.get(0).getPK());
		assertEquals("DBS Group Holdings", stocks.get(0).getName());
		assertEquals("D05", stocks.get(0).getCode());
		assertEquals(7, stocks.get(6).getPK());
		assertEquals("F34", stocks.get(6).getCode());

		// text that reaches the handler in several pieces
		xr.parse(new InputSource(new java.io.StringReader(
				"<stocks><stock><pk>12</pk><name>Fraser &amp; Neave</name><code>F99</code></stock></stocks>")));
		// The same handler is parsed into a second time, and a size of 1 shows that the earlier
		// seven stocks are not kept alongside the new one.
		assertEquals(1, handler.getParsedData().size());
		assertEquals("Fraser & Neave", handler.getParsedData().get(0).getName());
		assertEquals(12, handler.getParsedData().get(0).getPK());
	}
}
