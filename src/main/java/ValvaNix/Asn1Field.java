package ValvaNix;

/**
 * A field of an ASN.1 structure, holding its decoded value.
 */
class Asn1Field<T> {
  /**
   * It is public and mutable, so readExplicit can choose the value's type after reading the
   * wrapper.
   */
  public T value;

  Asn1Field(T value) {
    this.value = value;
  }
}
