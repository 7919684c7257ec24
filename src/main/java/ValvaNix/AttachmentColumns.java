package ValvaNix;

/**
 * The event and file of an attachment as an INSERT gave them, before stored attachments are
 * merged in.
 */
class AttachmentColumns {
  /**
   * Both fields stay null until they are assigned.
   */
  ColumnReference eventId;
  ColumnReference fileUrl;
}
