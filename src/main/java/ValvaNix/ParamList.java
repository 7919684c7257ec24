package ValvaNix;

import java.util.ArrayList;

/**
 * A list of request parameters (see ParameterSets).
 */
class ParamList extends ArrayList<QueryParam> {
}
