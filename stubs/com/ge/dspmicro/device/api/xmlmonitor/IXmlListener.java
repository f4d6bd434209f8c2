// Stand-in for the Predix Machine SDK, which no registry serves: only the members this adapter calls.
package com.ge.dspmicro.device.api.xmlmonitor;

/**
 * Told by the host's XML file monitor when one of the listed files is added, updated or deleted.
 */
public interface IXmlListener {
	void xmlFileAdded(String xmlFile);

	void xmlFileUpdated(String xmlFile);

	void xmlFileDeleted(String xmlFile);

	String[] getXmlFilesList();
}
