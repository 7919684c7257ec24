/*
 * Table cell editor that never shows an editor. Each editability check hands mouse events to the
 * MouseHandler and answers true, so the table asks on every click. stopCellEditing tells
 * registered listeners that editing stopped. Cancelling does nothing, and both the editor
 * component and the value are null.
 */
package ValvaNix;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;

class MouseForwardingCellEditor implements TableCellEditor {

    private MouseHandler mouseHandler;
    private EventListenerList listeners;

    public MouseForwardingCellEditor(MouseHandler mouseHandler) {
        this.mouseHandler = mouseHandler;
        this.listeners = new EventListenerList();
    }

    @Override
    public Object getCellEditorValue() {
        return null;
    }

    @Override
    public boolean isCellEditable(EventObject event) {
        // Only mouse events are forwarded; other events still make the cell count as editable.
        if (event instanceof MouseEvent) {
            this.mouseHandler.forward((MouseEvent) event);
        }

        return true;
    }

    @Override
    public boolean shouldSelectCell(EventObject event) {
        return true;
    }

    @Override
    public boolean stopCellEditing() {
        Object[] listenerList = this.listeners.getListenerList();

        // EventListenerList stores class and listener in alternating slots, hence the step of 2
        // and the listener at index + 1.
        for (int index = 0; index < listenerList.length; index += 2) {
            if (listenerList[index] == CellEditorListener.class) {
                ((CellEditorListener) listenerList[index + 1]).editingStopped(new ChangeEvent(this));
            }
        }

        return true;
    }

    @Override
    public void cancelCellEditing() {
    }

    @Override
    public void addCellEditorListener(CellEditorListener listener) {
        this.listeners.add(CellEditorListener.class, listener);
    }

    @Override
    public void removeCellEditorListener(CellEditorListener listener) {
        this.listeners.remove(CellEditorListener.class, listener);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        return null;
    }

}
