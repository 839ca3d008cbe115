package unnamed;

/**
 * Maps each EntryType ordinal to a fixed case number from 1 to 12, so a switch over these
 * numbers stays right if the enum is reordered. Any constant not listed keeps 0 and falls to the
 * default branch. Adding a constant means adding a line here.
 */
public final class AuthTypeSwitchMap
{
	public static final int[] $SwitchMap$unnamed$CertificateEntry$EntryType = new int[CertificateEntry.EntryType.values().length];

	static
	{
		$SwitchMap$unnamed$CertificateEntry$EntryType[CertificateEntry.EntryType.CA.ordinal()] = 1;
		$SwitchMap$unnamed$CertificateEntry$EntryType[CertificateEntry.EntryType.CERT.ordinal()] = 2;
		$SwitchMap$unnamed$CertificateEntry$EntryType[CertificateEntry.EntryType.KEY.ordinal()] = 3;
		$SwitchMap$unnamed$CertificateEntry$EntryType[CertificateEntry.EntryType.EXTRA_CERTS.ordinal()] = 4;
		$SwitchMap$unnamed$CertificateEntry$EntryType[CertificateEntry.EntryType.PKCS12.ordinal()] = 5;
		$SwitchMap$unnamed$CertificateEntry$EntryType[CertificateEntry.EntryType.SECRET.ordinal()] = 6;
		$SwitchMap$unnamed$CertificateEntry$EntryType[CertificateEntry.EntryType.TLS_AUTH.ordinal()] = 7;
		$SwitchMap$unnamed$CertificateEntry$EntryType[CertificateEntry.EntryType.TLS_CRYPT.ordinal()] = 8;
		$SwitchMap$unnamed$CertificateEntry$EntryType[CertificateEntry.EntryType.PRIVATE_KEY_PASS.ordinal()] = 9;
		$SwitchMap$unnamed$CertificateEntry$EntryType[CertificateEntry.EntryType.AUTH_USER_PASS.ordinal()] = 10;
		$SwitchMap$unnamed$CertificateEntry$EntryType[CertificateEntry.EntryType.HTTP_PROXY_PASSWORD.ordinal()] = 11;
		$SwitchMap$unnamed$CertificateEntry$EntryType[CertificateEntry.EntryType.SOCKS_PROXY_PASSWORD.ordinal()] = 12;
	}
}
