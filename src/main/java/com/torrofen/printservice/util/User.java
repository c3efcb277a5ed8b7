package com.torrofen.printservice.util;

import com.torrofen.printhandutils.XmlHelper;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * The owner of a printer: for network printers the host or service it was found through, for
 * business printers the signed-in account.
 */
public class User implements Serializable {

	public String name;
	public String login;

	/**
	 * Reads a user element of the business service: children "name" and "login".
	 */
	public void parse(Element element) {
		name = XmlHelper.getChildValue(element, "name");
		login = XmlHelper.getChildValue(element, "login");
	}

}
