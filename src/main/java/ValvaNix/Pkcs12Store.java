package ValvaNix;

import java.util.Vector;

class Pkcs12Store
{
  public Vector certificates  = new Vector();
  public Vector localKeyIds   = new Vector();
  public Vector friendlyNames = new Vector();
  public Vector keyValues = new Vector();
  public Vector keyLocalKeyIds = new Vector();
  public Vector keyFriendlyNames = new Vector();
  private String password = "";
  private String keyAlgorithm = "";

  public byte[] sourceBytes = Constants.EMPTY_BYTES;
  public CertificateEntry primaryCertificate = null;
  public KeyHolder privateKey = null;

  public void load(byte[] data, String password)
    throws PkcsException
  {
    if(data == null || data.length == 0) return;

    if(!PemUtil.isDer(data)) data = PemUtil.decodeText(1,data);

    this.password = password;
    ContentInfoParser contentInfo  = new ContentInfoParser();
    contentInfo.parse(data);

    SafeContentsParser dsc = new SafeContentsParser();

    if(contentInfo.contentInfo.content.value instanceof OctetValue)
    {
      OctetValue contentOctets = (OctetValue) contentInfo.contentInfo.content.value;
      dsc.parse(new ByteStream(contentOctets.content));
    }

    for(int n = 0;n < dsc.bags.size();n++)
    {
      SafeBagEntry scbe = dsc.bags.get(n);

      if(scbe.plainBag != null)
      {
        parseSafeContents(scbe.plainBag);
      }
      else if(scbe.encryptedBag != null)
      {
        EncryptedBagEntry ebe = scbe.encryptedBag;
        parseSafeContents(decryptBag(ebe.encryptedData.encryptedContent.getBytes(),ebe.encryptedData.algorithm));
      }
    }

    sourceBytes = data;
    int keyed = 0;
    for(int n = localKeyIds.size() - 1;n >= 0;n--) if(!PemUtil.isBlank(getKeyForAlias((String) localKeyIds.get(n)))) keyed = n;
    primaryCertificate = certificates.size() == 0 ? null : new CertificateEntry((X509CertificateData) certificates.get(keyed));

    if(primaryCertificate == null)
    {
      throw new PkcsException("error");
    }

    for(int n = 0;n < localKeyIds.size();n++)
    {
      if(!PemUtil.isBlank(getKeyForAlias((String) localKeyIds.get(n))))
      {
        privateKey = new KeyHolder();
        CryptoHelper.setPem(privateKey,getKeyForAlias((String) localKeyIds.get(n)));
        break;
      }
    }
  }

  public void selectPrivateKey()
  {
    if(privateKey == null && keyValues.size() > 0)
    {
      privateKey = new KeyHolder();
      CryptoHelper.setPem(privateKey,(String) keyValues.get(0));
    }
  }

  public KeyHolder getPrivateKey()
  {
    if(privateKey != null) return privateKey;
    if(primaryCertificate != null) return primaryCertificate.key;
    return null;
  }

  private void parseSafeContents(byte[]data)
  {
    SafeBagSet bs = new SafeBagSet();
    bs.parse(data);
    for(int n = 0;n < bs.size();n++)
    {
      SafeBag bag = bs.get(n);
      if(bag.bagType.value instanceof OidBagType)
      {
        OidBagType obt = (OidBagType) bag.bagType.value;
        if(obt.id.oid.equals("1.2.840.113549.1.9.22.1"))
        {
          X509CertificateData xc = new X509CertificateData();
          xc.parse(((OctetValue) obt.value.value).content);
          localKeyIds  .add(getAttributeValue(bag.bagAttributes.value,"1.2.840.113549.1.9.21"));
          friendlyNames.add(getAttributeValue(bag.bagAttributes.value,"1.2.840.113549.1.9.20"));
          certificates.add(xc);
        }
      }
      else if(bag.bagType.value instanceof FallbackException)
      {
        keyLocalKeyIds.add(getAttributeValue(bag.bagAttributes.value,"1.2.840.113549.1.9.21"));
        keyFriendlyNames.add(getAttributeValue(bag.bagAttributes.value,"1.2.840.113549.1.9.20"));

        byte[] bagKeyBytes = convertPrivateKey(bag.bagType.value.encode());
        keyValues.add(PemUtil.toText(PemUtil.pemEncode(bagKeyBytes,"PRIVATE KEY")));
      }
    }
  }

  private String getAttributeValue(Vector va,String oid)
  {
    for(int n = 0;n < va.size();n++)
    {
      Attribute attribute = (Attribute) va.get(n);
      if(attribute.type.oid.equals(oid))
      {
        Asn1Object os = attribute.values.value(0);
        byte[]ob = os.content;

        if(oid.equals("1.2.840.113549.1.9.21") && os.tag == 4)
        {
          return PemUtil.hexString(ob,0,ob.length);
        }
        else if(oid.equals("1.2.840.113549.1.9.20") && os.tag == 30)
        {
          String s = PemUtil.decodeString(ob,"UTF-16BE");
          while(s.length() > 0 && s.charAt(s.length() - 1) == 0)
          {
            s = s.substring(0,s.length() - 1);
          }
          return s;
        }
      }
    }
    return "";
  }

  private byte[] decryptBag(byte[] ob,AlgorithmIdentifier algorithm)
  {
    byte[] plainText = null;
    Exception e = null;

    try
    {
      plainText = decryptPbe(ob,algorithm);
    }
    catch(Exception e2)
    {
      e = e2;
      if(!password.equals("") && !password.equals("\u0000")) throw e2;
    }

    if((password.equals("") || password.equals("\u0000")) && (plainText == null || !Asn1Reader.isValid(plainText)))
    {
      String apassword = password;

      try
      {
        password = password.equals("") ? "\u0000" : "";
        byte[] rd2 = decryptPbe(ob,algorithm);
        if(Asn1Reader.isValid(rd2)) plainText = rd2;
      }
      catch(Exception e2)
      {
        if(e == null) e = e2;
        if(e instanceof PkcsException) throw (PkcsException) e;
        throw new PkcsException(e);
      }
      finally
      {
        password = apassword;
      }
    }

    return plainText;
  }

  private byte[] decryptPbe(byte[] ob,AlgorithmIdentifier algorithm)
  {
    String oid = algorithm.oid;

    if(oid.equals("1.2.840.113549.1.5.13"))
    {
      Pbes2Params p2p = (Pbes2Params) algorithm.params;
      byte[] salt = p2p.kdf.salt;
      int iterations = p2p.kdf.iterations;
      String hashAlgorithm = p2p.kdf.prf.oid;
      String paeAlgorithm = p2p.scheme.oid;
      String algorithm2 = "";
      String kdfAlgorithm = "";
      byte[] iv = new Asn1Reader(p2p.scheme.iv).readOctets();

      if(hashAlgorithm.equals("1.2.840.113549.2.9"))
      {
        kdfAlgorithm = "hmacsha256";

        if(paeAlgorithm.equals("2.16.840.1.101.3.4.1.42"))
        {
          algorithm2 = "AES-256-CBC";
        }
        else if(paeAlgorithm.equals("2.16.840.1.101.3.4.1.2"))
        {
          algorithm2 = "AES-128-CBC";
        }
        else if(paeAlgorithm.equals("1.2.840.113549.3.7"))
        {
          algorithm2 = "DES-EDE3-CBC";
        }
        else
        {
          throw new PkcsException(271,"Cannot open certificate store: The specified encryption algorithm is not supported for PBES2, oid=" + paeAlgorithm);
        }
      }
      else
      {
        throw new PkcsException(271,"Cannot open certificate store: The specified hash algorithm is not supported for PBES2, oid=" + hashAlgorithm);
      }

      return CryptoHelper.decryptPbes2(ob,password,algorithm2,salt,false,kdfAlgorithm,iterations,iv);
    }

    if(Constants.FIPS_MODE) throw new PkcsException(9999,"PBES1 algorithm " + oid + " is not supported in FIPS mode.");

    String digest = "SHA1";
    int bits = 0;

    if(oid.equals("1.2.840.113549.1.12.1.1"))
    {
      bits = 128;
    }
    else if(oid.equals("1.2.840.113549.1.12.1.2"))
    {
      bits = 40;
    }
    else if(oid.equals("1.2.840.113549.1.12.1.3"))
    {
      bits = 192;
    }
    else if(oid.equals("1.2.840.113549.1.12.1.4"))
    {
      bits = 128;
    }
    else if(oid.equals("1.2.840.113549.1.12.1.5"))
    {
      bits = 128;
    }
    else if(oid.equals("1.2.840.113549.1.12.1.6"))
    {
      bits = 40;
    }

    PbeParams p = (PbeParams) algorithm.params;
    KeyDerivator kd = new KeyDerivator();
    kd.setSalt(p.salt);
    kd.setDigest(digest);
    kd.setPassword(password);

    byte[] decryptedBytes = Constants.EMPTY_BYTES;

    try
    {
      byte[] key = kd.deriveKey(p.iterations,bits / 8);
      byte[] iv = kd.deriveIv(p.iterations,8);
      CipherEngine c = new CipherEngine();

      String cypher = "";

      if(oid.equals("1.2.840.113549.1.12.1.1"))
      {
        cypher = "rc4";
      }
      else if(oid.equals("1.2.840.113549.1.12.1.2"))
      {
        cypher = "rc4";
      }
      else if(oid.equals("1.2.840.113549.1.12.1.3"))
      {
        cypher = "tripledes";
      }
      else if(oid.equals("1.2.840.113549.1.12.1.4"))
      {
        cypher = "tripledes";
      }
      else if(oid.equals("1.2.840.113549.1.12.1.5"))
      {
        cypher = "rc2";
      }
      else if(oid.equals("1.2.840.113549.1.12.1.6"))
      {
        cypher = "rc2";
      }

      if(cypher.equals(""))
      {
        return Constants.EMPTY_BYTES;
      }

      c.init(cypher,key,iv,true,1,2);
      decryptedBytes = c.process(ob,0,ob.length,true);
    }
    catch(Exception e)
    {
      if(e instanceof PkcsException && ((PkcsException) e).getCode() == 9999)
      {
        throw(PkcsException) e;
      }
      throw new PkcsException(e,271,"Cannot open certificate store: The specified password is not correct.");
    }

    return decryptedBytes;
  }

  public String getKeyForAlias(String alias)
  {
    for(int n = 0;n < keyLocalKeyIds.size();n++)
    {
      if(((String) keyLocalKeyIds.get(n)).equals(alias))
      {
        return(String) keyValues.get(n);
      }
    }
    return "";
  }

  private byte[] convertPrivateKey(byte[] ob)
  {
    byte[] privateKeyBytes = null;

    if(ob != null)
    {
      ContentInfo ci = new ContentInfo();
      ci.parse(new ByteStream(ob));
      privateKeyBytes = decryptBag(ci.content,ci.algorithm);
    }

    PrivateKeyInfo pki = new PrivateKeyInfo();

    try
    {
      pki.parse(privateKeyBytes);
    }
    catch(Exception e)
    {
      throw new PkcsException(500,"Private key could not be parsed.");
    }

    keyAlgorithm = pki.algorithm.value.oid;

    if(keyAlgorithm.equals("1.2.840.113549.1.1.1"))
    {
      byte[] keyBytes = PemUtil.unwrapBytes(pki.privateKey.content);

      PrivateKeyInfo pki2 = new PrivateKeyInfo();
      pki2.version.value = 0;
      pki2.algorithm.value.oid = keyAlgorithm;
      pki2.privateKey.content = keyBytes;
      privateKeyBytes = PemUtil.unwrapBytes(pki2.encode());
    }
    else if(keyAlgorithm.equals("1.2.840.10040.4.1"))
    {
      byte[] keyBytes = PemUtil.unwrapBytes(pki.privateKey.content);

      PrivateKeyInfo pki2 = new PrivateKeyInfo();
      pki2.version.value = 0;
      pki2.algorithm = pki.algorithm;
      pki2.privateKey.content = keyBytes;
      privateKeyBytes = PemUtil.unwrapBytes(pki2.encode());
    }
    else if(keyAlgorithm.equals("1.2.840.10045.2.1"))
    {
      byte[] keyBytes = PemUtil.unwrapBytes(pki.privateKey.content);

      PrivateKeyInfo pki2 = new PrivateKeyInfo();
      pki2.version.value = 0;
      pki2.algorithm = pki.algorithm;
      pki2.privateKey.content = keyBytes;
      privateKeyBytes = PemUtil.unwrapBytes(pki2.encode());
    }
    else if(keyAlgorithm.equals("1.3.101.112") || keyAlgorithm.equals("1.3.101.113"))
    {
      byte[] keyBytes = PemUtil.unwrapBytes(pki.privateKey.content);

      PrivateKeyInfo pki2 = new PrivateKeyInfo();
      pki2.version.value = 1;
      pki2.algorithm = pki.algorithm;
      pki2.privateKey.content = keyBytes;

      if(pki.attributes == null || pki.attributes.length == 0)
      {
        EcKeyBuilder ecKeyBuilder = new EcKeyBuilder();
        ecKeyBuilder.setAlgorithm(pki.algorithm.value.oid);
        ecKeyBuilder.privateKey = new Asn1Reader(keyBytes).readOctets();
        ecKeyBuilder.build();

        Asn1Reader w = new Asn1Reader();
        w.write(ecKeyBuilder.encoded,129);
        pki.attributes = w.toBytes();
      }

      pki2.attributes = pki.attributes;
      privateKeyBytes = PemUtil.unwrapBytes(pki2.encode());
    }
    else if(keyAlgorithm.equals("1.3.101.110") || keyAlgorithm.equals("1.3.101.111"))
    {
      byte[] keyBytes = PemUtil.unwrapBytes(pki.privateKey.content);

      PrivateKeyInfo pki2 = new PrivateKeyInfo();
      pki2.version.value = 1;
      pki2.algorithm = pki.algorithm;
      pki2.privateKey.content = keyBytes;

      if(pki.attributes == null || pki.attributes.length == 0)
      {
        EcKeyBuilder ecKeyBuilder = new EcKeyBuilder();
        ecKeyBuilder.setAlgorithm(pki.algorithm.value.oid);
        ecKeyBuilder.privateKey = new Asn1Reader(keyBytes).readOctets();
        ecKeyBuilder.build();

        Asn1Reader w = new Asn1Reader();
        w.write(ecKeyBuilder.encoded,129);
        pki.attributes = w.toBytes();
      }

      pki2.attributes = pki.attributes;
      privateKeyBytes = PemUtil.unwrapBytes(pki2.encode());
    }
    else
    {
      privateKeyBytes = null;
    }

    return privateKeyBytes;
  }
}
