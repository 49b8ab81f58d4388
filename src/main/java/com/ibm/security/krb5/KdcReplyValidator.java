package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KDCReq;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.KrbApErrException;

abstract class KdcReplyValidator {
    private static String text;

    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 105;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 68;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        text = new String(chars).intern();
    }

    static void validateReply(KDCReq req, KDCRep rep)
            throws KrbApErrException {

        KDCReqBody kdcReqBody = req.getRequestBody();
        if (kdcReqBody == null) {
            I18NException.throwIllegalArgumentException(text);
        }

        // Compare the set of values between the request
        // and the reply. If any of values don't match reject the reply packet

        // If client names don't compare exactly
        if (!(kdcReqBody.getClient().match(rep.cname))) {
            rep.encKDCRepPart.key.destroy();
            throw new KrbApErrException(Krb5.KRB_AP_ERR_MODIFIED);
        }

        // If server names don't compare exactly
        if (!(kdcReqBody.getServer().match(rep.encKDCRepPart.sname))) {
            rep.encKDCRepPart.key.destroy();
            throw new KrbApErrException(Krb5.KRB_AP_ERR_MODIFIED);
        }

        // If server Realms don't compare exactly
        if (!(kdcReqBody.getRealm().equals(rep.encKDCRepPart.srealm))) {
            rep.encKDCRepPart.key.destroy();
            throw new KrbApErrException(Krb5.KRB_AP_ERR_MODIFIED);
        }

        if (kdcReqBody.getAddresses() != null && rep.encKDCRepPart.caddr != null) {
            if (!(kdcReqBody.getAddresses().equals(rep.encKDCRepPart.caddr))) {
                rep.encKDCRepPart.key.destroy();
                throw new KrbApErrException(Krb5.KRB_AP_ERR_MODIFIED);
            }
        }

        // Flags 1 to 5 must have the same bit values in request and reply
        KDCOptions kdcOptions = kdcReqBody.getOptions();
        for (int i = 1; i < 6; i++)
            if (kdcOptions.get(i) != rep.encKDCRepPart.flags.get(i)) {
                throw new KrbApErrException(Krb5.KRB_AP_ERR_MODIFIED);
            }

        // Handle RENEWABLE now
        if (kdcOptions.get(KDCOptions.RENEWABLE) !=
                rep.encKDCRepPart.flags.get(KDCOptions.RENEWABLE)) {
            throw new KrbApErrException(Krb5.KRB_AP_ERR_MODIFIED);
        }


        // If no start time is in the request and the start time in the
        // reply is set but not within the CLOCK_SKEW, then reject packet.
        KerberosTime fromTimeReq = kdcReqBody.getStartTime();
        if (((fromTimeReq == null) || fromTimeReq.isZero()) &&
                (rep.encKDCRepPart.starttime != null) &&
                !(rep.encKDCRepPart.starttime.inClockSkew())) {
            rep.encKDCRepPart.key.destroy();
            throw new KrbApErrException(Krb5.KRB_AP_ERR_SKEW);
        }

        // if from time is in the request and time in the reply is not zero
        // then they must be exactly equal
        if ((fromTimeReq != null) && !fromTimeReq.isZero()) {

            if ((rep.encKDCRepPart.starttime != null) &&
                    !(fromTimeReq.equals(rep.encKDCRepPart.starttime))) {
                rep.encKDCRepPart.key.destroy();
                throw new KrbApErrException(Krb5.KRB_AP_ERR_MODIFIED);
            }
        }

        // If till time in request is not zero then the endtime in the
        // reply must be less than or equal to it.
        KerberosTime endTimeReq = kdcReqBody.getEndTime();
        if (!endTimeReq.isZero()) {
            if (rep.encKDCRepPart.endtime.greaterThan(endTimeReq)) {
                rep.encKDCRepPart.key.destroy();
                throw new KrbApErrException(Krb5.KRB_AP_ERR_MODIFIED);
            }
        }

        // If RENEWABLE is requested with a renew-till time, renewTill in
        // the reply must be set and not later than the requested one.
        KerberosTime renewTillReq = kdcReqBody.getRenewableTillTime();
        if (kdcOptions.get(KDCOptions.RENEWABLE) &&
                (renewTillReq != null) &&
                (!renewTillReq.isZero())) {

            if ((rep.encKDCRepPart.renewTill == null) ||
                    rep.encKDCRepPart.
                            renewTill.greaterThan(renewTillReq)) {
                rep.encKDCRepPart.key.destroy();
                throw new KrbApErrException(Krb5.KRB_AP_ERR_MODIFIED);
            }
        }

        // If RENEWABLE_OK is requested and the reply is renewable, renewTill
        // in the reply must be set and not later than the requested endtime.
        if (kdcOptions.get(KDCOptions.RENEWABLE_OK) &&
                rep.encKDCRepPart.flags.get(KDCOptions.RENEWABLE)) {
            if (!endTimeReq.isZero() &&
                    ((rep.encKDCRepPart.renewTill == null) ||
                            rep.encKDCRepPart.renewTill.greaterThan(endTimeReq))) {
                rep.encKDCRepPart.key.destroy();
                throw new KrbApErrException(Krb5.KRB_AP_ERR_MODIFIED);
            }
        }
    }
}
