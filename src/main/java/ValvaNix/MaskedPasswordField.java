/*
 * Password field carrying a public int kind; updateUI reapplies '*' as the echo character whenever
 * the UI is reinstalled.
 */
package ValvaNix;

import javax.swing.JPasswordField;

class MaskedPasswordField extends JPasswordField  {

	public int kind;

	//-------------------------------------------------------------------
	public MaskedPasswordField( int kind )  {
		this.kind = kind;
	}

	//-------------------------------------------------------------------
	@Override
	public void updateUI() {
		super.updateUI();
		setEchoChar('*');
	}

}
