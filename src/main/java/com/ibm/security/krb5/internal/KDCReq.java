/*
 * Wraps the body of a KDC request, which is set once at construction.
 */
package com.ibm.security.krb5.internal;

public class KDCReq {

   private KDCReqBody requestBody;

   public KDCReq(KDCReqBody requestBody) {
      this.requestBody = requestBody;
   }

   public KDCReqBody getRequestBody() {
      return requestBody;
   }
}
