package ValvaNix;

import java.util.ArrayList;

/**
 * Terms that all hold (AND); an empty list holds always.
 */
public class TermList extends ArrayList<Term> {
}
