package ValvaNix;

/**
 * Reads the policy OBJECT IDENTIFIER of a time-stamp token's TSTInfo.
 */
class LengthReader extends ObjectId {
}
