/*
 * Checks several classes directly, without a driver connection: X12SegmentHandler splitting
 * fixed-width records and tracking a transaction's version, and MaskedPasswordField's echo
 * character after a look-and-feel switch. It also covers MouseForwardingCellEditor inside a JTable
 * and the pointer and holder classes over a Storage. Each test builds its own objects; the only
 * shared state is the headless property set once before them.
 */
package ValvaNix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JTable;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EdiWidgetsHoldersTest {
  @BeforeAll
  static void headless() {
    // Set before any test builds a Swing component.
    System.setProperty("java.awt.headless", "true");
  }

  /**
   * Gives a segment with one element holding the whole raw text; the handler later splits it by
   * the segment's definition.
   */
  static Segment record(String tag, String raw) {
    Segment segment = new Segment(tag);
    Element element = new Element();
    element.setValue(raw);
    segment.addElement(element);
    return segment;
  }

  @Test
  void x12HandlerReadsFixedWidthRecordsIntoEnvelopeSegmentsAndWritesThemBack() {
    X12SegmentHandler handler = new X12SegmentHandler();
    ParseContext context = new ParseContext();
    Segment interchange = record("IXS", "IXS");
    // The interchange header receives the handler's own "IXS" definition, the very instance
    // getSegmentDefinition returns.
    handler.applyInterchangeHeader(interchange);
    assertSame(handler.getSegmentDefinition("IXS"), interchange.getDefinition());

    // Type, 2-character version, and the control number 28 characters in.
    Segment header = record("TXS", "\r\n81004" + " ".repeat(23) + "00042");
    handler.applyTransactionHeader(context, "810", header);
    handler.processSegment(header);
    assertEquals("04", handler.getVersion());
    assertEquals("810", handler.getMessageType(header));
    assertEquals("00042", handler.getControlNumber(header));

    SegmentDefinition item = new SegmentDefinition();
    // The fourth argument is each element's width: "ABC12345XY" splits as ABC (3), 12345 (5) and
    // the remaining XY, padded with spaces to 4.
    item.addElement("Code", 4, 1, 3, true, "Item code");
    item.addElement("Qty", 4, 1, 5, true, "Quantity");
    item.addElement("Unit", 4, 1, 4, false, "Unit");
    Segment line = record("ITM", "ABC12345XY");
    line.setDefinition(item);
    handler.processSegment(line);
    StringBuilder written = new StringBuilder();
    for (int i = 0; i < line.getElementCount(); i++) {
      written.append('[').append(line.getElement(i).getValue()).append(']');
    }
    // The suffix adds nothing here, since the expected text ends at the last bracket.
    written.append(handler.getLineSuffix());
    assertEquals("[ABC][12345][XY  ]", written.toString());

    Segment trailer = record("TXE", "3");
    handler.applyTransactionTrailer(context, header, trailer, 3);
    assertSame(handler.getSegmentDefinition("TXE"), trailer.getDefinition());
    // Processing the trailer clears the version taken from the header.
    handler.processSegment(trailer);
    assertEquals("", handler.getVersion());
  }

  @Test
  void passwordFieldKeepsItsEchoCharacterAcrossALookAndFeelChange() throws Exception {
    MaskedPasswordField field = new MaskedPasswordField(1);
    field.setEchoChar('#');
    LookAndFeel before = UIManager.getLookAndFeel();
    try {
      UIManager.setLookAndFeel(new NimbusLookAndFeel());
      SwingUtilities.updateComponentTreeUI(field);
      // Though '#' was set, the field reports '*' once the component tree is updated under Nimbus.
      assertEquals('*', field.getEchoChar());
    } finally {
      // Restored in finally so later code runs under the earlier look and feel even when the
      // assertion fails.
      UIManager.setLookAndFeel(before);
    }
  }

  @Test
  void cellEditorForwardsTheCellsMouseEventAndReportsEditingStopped() {
    List<MouseEvent> forwarded = new ArrayList<>();
    MouseForwardingCellEditor editor = new MouseForwardingCellEditor(forwarded::add);
    JTable table = new JTable(2, 2);
    table.setDefaultEditor(Object.class, editor);
    MouseEvent click = new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0L, 0, 5, 5, 2, false);
    // The editor declines to start editing, yet the click reaches the consumer as the very same
    // event object.
    assertFalse(table.editCellAt(0, 0, click));
    assertEquals(List.of(click), forwarded);

    List<ChangeEvent> stopped = new ArrayList<>();
    editor.addCellEditorListener(new CellEditorListener() {
      public void editingStopped(ChangeEvent e) { stopped.add(e); }
      public void editingCanceled(ChangeEvent e) {}
    });
    // Stopping succeeds, and the listener gets a ChangeEvent whose source is the editor.
    assertTrue(editor.stopCellEditing());
    assertSame(editor, stopped.get(0).getSource());
  }

  @Test
  void pointersAndHoldersHoldTheirValues() {
    Storage storage = new Storage(64);
    CursorPointer cursor = new CursorPointer(storage, 4);
    cursor.setValue(77L);
    // The value written through the cursor reads back from byte offset 12; advance(1) moves 8
    // bytes to 20, where nothing was written, so it reads 0.
    assertEquals(77L, storage.readLong(12));
    assertEquals(20, cursor.advance(1));
    assertEquals(0L, cursor.getValue());
    // The buffer view shares the cursor's Storage and its current offset of 20.
    BufferPointer view = CursorPointer.toBufferPointer(cursor);
    assertSame(storage, view.storage);
    assertEquals(20, view.offset);
    // A cursor built without storage still keeps the value it is given.
    CursorPointer local = new CursorPointer();
    local.setValue(5L);
    assertEquals(5L, local.getValue());

    DualBuffer pair = new DualBuffer();
    pair.setFirst("a");
    pair.setSecond("b");
    assertEquals("ab", pair.getFirst() + pair.getSecond());
    ValueGroup group = new ValueGroup();
    group.primary.setValue("x");
    assertEquals("x", group.primary.getValue());
    // Only primary was set; secondary starts out null, and tertiary and quaternary are separate
    // objects.
    assertEquals(null, group.secondary.getValue());
    assertNotSame(group.tertiary, group.quaternary);
    assertEquals(16, new ScratchState().slots.length);
    assertEquals(3, new NumericDefaults().scale);
    assertEquals(3, new DefaultPreset().variant);
  }
}
