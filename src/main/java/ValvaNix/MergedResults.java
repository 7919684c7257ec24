/*
 * noState forces None. Otherwise, a None on either side gives Partial when includePartial is set,
 * or None when it is not. If neither side is None, the second response's state wins, except that
 * Partial followed by Complete yields Complete. getList returns null, and properties stays empty.
 */
package ValvaNix;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

//--------------------------------------------------------------------
/**
 * Merges the states and values of two server responses.
 */
class MergedResults implements ServerResponse {
	private Hashtable<Object, Object> properties = new Hashtable<Object, Object>();
	private Hashtable<ResponseKey, List<Object>> mergedValues = new Hashtable<ResponseKey, List<Object>>();
	private ResponseState state = ResponseState.Complete;
	private boolean includePartial = false;
	private boolean noState = false;

//--------------------------------------------------------------------
	MergedResults(ServerResponse response1, ServerResponse response2, boolean includePartial, boolean noState) {
		this.includePartial = includePartial;
		this.noState = noState;
		mergeStates(response1, response2);
	}

//--------------------------------------------------------------------
	private void mergeStates(ServerResponse response1, ServerResponse response2) {
		if (noState) {
			state = ResponseState.None;
			return;
		}
		ResponseState state1 = response1.getState();
		ResponseState state2 = response2.getState();
		state = state2;
		if ((state1 != ResponseState.None) && (state2 != ResponseState.None)) {
			// test if we can return completed statue
			if ((state2 == ResponseState.Complete) && (state1 == ResponseState.Partial) && (this.mergedValues.size() == 0)) {
				state = ResponseState.Complete;
			}
		} else {
			state = (includePartial ? ResponseState.Partial : ResponseState.None); //If you include partial results, then we will also include your None(!) results
		}
		// Values are merged only for a Partial result, response1's before response2's, so a
		// Complete or None result carries an empty table.
		if (state == ResponseState.Partial) {
			mergeValues(response1.getMergedValues());
			mergeValues(response2.getMergedValues());
		}
	}

//--------------------------------------------------------------------
	@SuppressWarnings("unchecked")
	private void mergeValues(Hashtable<ResponseKey, List<Object>> values) {
		if (values == null) {
			return;
		}
		// Values go into this object's own list, new if the key is absent, so the source lists
		// stay untouched. Duplicates are kept, and a null list still registers its key. Example:
		// {k:[a]} then {k:[b,a]} gives {k:[a,b,a]}.
		for (ResponseKey key : values.keySet()) {
			List<Object> valuesCopy = null;
			if (this.mergedValues.containsKey(key)) {
				valuesCopy = this.mergedValues.get(key);
			}
			if (valuesCopy == null) {
				valuesCopy = new ArrayList<Object>();
			}
			List<Object> newValues = values.get(key);
			if (newValues != null) {
				for (Object value : newValues) {
					valuesCopy.add(value);
				}
			}
			this.mergedValues.put(key, valuesCopy);
		}
	}

//--------------------------------------------------------------------
	@Override
	public ResponseState getState() {
		return this.state;
	}

//--------------------------------------------------------------------
	@Override
	public List<Object> getList() {
		return null;
	}

//--------------------------------------------------------------------
	@Override
	public Hashtable<ResponseKey, List<Object>> getMergedValues() {
		return this.mergedValues;
	}

//--------------------------------------------------------------------
	@Override
	public Hashtable<Object, Object> getProperties() {
		return this.properties;
	}
}
