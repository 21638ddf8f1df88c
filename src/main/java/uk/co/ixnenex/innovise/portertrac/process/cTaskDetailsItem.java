/*
 * Holds one title and value pair, both public fields set together by the constructor.
 */
package uk.co.ixnenex.innovise.portertrac.process;

/**
 * Task detail on view
 *
 */
public class cTaskDetailsItem {
	public String Title = null;
	public String Value = null;
	public cTaskDetailsItem(String pstrTitle, String pstrValue) {
		this.Title = pstrTitle;
		this.Value = pstrValue;
	}

}
