/*
 * A cryptographic failure as a KrbException with code 0, its text either given directly or looked
 * up by key in the general message bundle and filled in by MessageFormat.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.KrbException;

import java.text.MessageFormat;

public class KrbCryptoException extends KrbException
{
  private static final long serialVersionUID = 1L;

  public KrbCryptoException(String text, boolean literal)
  {
    super(0, text, literal);
  }

  public KrbCryptoException(String key, Object[] args)
  {
    super(0, MessageFormat.format(PropertyResource.getGeneralInstance().getString(key), args), false);
  }
}
