package ValvaNix;

/**
 * Internal interface for creating codec instances from a model.
 */
interface CodecFactory
{ 
	/////////////////////////////////////////////////////////////////
	public CodecInstance create(CodecModel in_pModel) throws Exception;
}
