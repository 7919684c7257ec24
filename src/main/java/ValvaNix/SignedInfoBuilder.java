/*
 * Holds a signature's signed-info pieces as public text buffers that callers fill in. The
 * constructor runs init, which calls reset(false). That clears the buffers and pending ids,
 * restores C14N and RSA-SHA1 as the methods, and clears the reset flag.
 */
package ValvaNix;

import java.util.Vector;

//--------------------------------------------------------------------
class SignedInfoBuilder extends XmlSignatureBase {
	private TextBuilder scratch=new TextBuilder();
	public TextBuilder canonicalized=new TextBuilder();
	public TextBuilder canonicalizationMethod=new TextBuilder();
	public TextBuilder signatureMethod=new TextBuilder();
	public TextBuilder digestValue=new TextBuilder();
	public TextBuilder references=new TextBuilder();
	public TextBuilder transforms=new TextBuilder();
	public TextBuilder signatureValue=new TextBuilder();
	public boolean reset;
	public Vector pendingIds=new Vector();
	public KeyInfoData keyInfo=new KeyInfoData();


//-------------------------------------------------------------------
	public SignedInfoBuilder() {
		super();
		init();
	}

//-------------------------------------------------------------------
	@Override
	public void init() {
		this.reset(false);
	}

//-------------------------------------------------------------------
	public void reset(boolean resetPkInfo) {
		canonicalized.clear();
		canonicalizationMethod.set("C14N");
		signatureMethod.set("RSA-SHA1");
		digestValue.clear();
		references.clear();
		transforms.clear();
		pendingIds.clear();
		signatureValue.clear();
		// Key info survives a reset unless resetPkInfo is true, which init never passes.
		if (resetPkInfo) keyInfo.clear();
		reset=false;
	}

}
