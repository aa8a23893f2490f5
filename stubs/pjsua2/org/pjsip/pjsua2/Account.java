/* Stand-in for pjsua2 (native, served by no registry here): see Endpoint. */
package org.pjsip.pjsua2;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.ProxyAuthenticateHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * A SIP account: REGISTER with digest authentication (the last challenge is answered on every
 * later REGISTER, as pjsua does), refresh and unregistration.
 */
public class Account {
    private static final AtomicInteger ACCOUNT_SEQ = new AtomicInteger();

    Endpoint ep;
    String user;
    Address idAddress;
    private AccountConfig config;
    private final String fromTag = UUID.randomUUID().toString().substring(0, 8);
    private CallIdHeader regCallId;
    private long regCseq = 0;
    private WWWAuthenticateHeader challenge;
    private boolean authRetried = false;
    private int pendingExpires;
    private boolean registered = false;
    private boolean deleted = false;
    private final int id = ACCOUNT_SEQ.getAndIncrement();

    public void create(AccountConfig cfg) throws Exception {
        config = cfg;
        ep = Endpoint.forTransport(cfg.getSipConfig().transportId);
        idAddress = ep.addressFactory.createAddress(cfg.idUri);
        user = ((SipURI) idAddress.getURI()).getUser();
        regCallId = ep.provider.getNewCallId();
        ep.accounts.add(this);
        if (cfg.getRegConfig().registrarUri != null) {
            sendRegister((int) cfg.getRegConfig().timeoutSec);
        }
    }

    /**
     * true registers again (refresh), false unregisters (Expires 0).
     */
    public void setRegistration(boolean renew) throws Exception {
        sendRegister(renew ? (int) config.getRegConfig().timeoutSec : 0);
    }

    public void delete() {
        deleted = true;
        if (ep != null && ep.accounts.remove(this)) {
            ep.retired.add(this);
        }
    }

    /**
     * Ids here come from one counter shared by all accounts; they start at 0 and are never reused.
     * pjsua takes account ids from a fixed table of slots and gives freed slots out again.
     */
    public int getId() {
        return id;
    }

    public void onRegState(OnRegStateParam prm) {
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }

    public void onInstantMessage(OnInstantMessageParam prm) {
    }

    void shutdown() {
        if (registered) {
            try {
                sendRegister(0);
            } catch (Exception e) {
                ep.logText("unregistration failed: " + e);
            }
        }
    }

    Address contact() throws Exception {
        return ep.addressFactory.createAddress("sip:" + user + "@" + ep.address + ":" + ep.port);
    }

    private synchronized void sendRegister(int expires) throws Exception {
        pendingExpires = expires;
        URI registrar = ep.addressFactory.createURI(config.getRegConfig().registrarUri);
        Request request = ep.newRequest(registrar, Request.REGISTER, regCallId, ++regCseq, idAddress, fromTag, idAddress);
        request.addHeader(ep.headerFactory.createContactHeader(contact()));
        request.addHeader(ep.headerFactory.createExpiresHeader(expires));
        if (challenge != null) {
            request.addHeader(authorization(Request.REGISTER, registrar));
        }
        ep.send(ep.provider.getNewClientTransaction(request));
    }

    private AuthorizationHeader authorization(String method, URI uri) throws Exception {
        String realm = challenge.getRealm();
        AuthCredInfo cred = null;
        for (AuthCredInfo candidate : config.getSipConfig().getAuthCreds()) {
            if (candidate.realm.equals("*") || candidate.realm.equals(realm)) {
                cred = candidate;
                break;
            }
        }
        if (cred == null) {
            throw new Exception("no credential for realm " + realm);
        }
        AuthorizationHeader header = challenge instanceof ProxyAuthenticateHeader
                ? ep.headerFactory.createProxyAuthorizationHeader(challenge.getScheme())
                : ep.headerFactory.createAuthorizationHeader(challenge.getScheme());
        header.setUsername(cred.username);
        header.setRealm(realm);
        header.setNonce(challenge.getNonce());
        header.setURI(uri);
        header.setAlgorithm("MD5");
        String ha1 = md5(cred.username + ":" + realm + ":" + cred.data);
        String ha2 = md5(method + ":" + uri);
        // The response is MD5(HA1:nonce:HA2) without qop, nc or cnonce, even when the challenge
        // offers qop=auth. pjsip answers such a challenge in the qop form, with cnonce and a nonce
        // count.
        header.setResponse(md5(ha1 + ":" + challenge.getNonce() + ":" + ha2));
        return header;
    }

    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    synchronized void onRegisterResponse(String callId, Response response) throws Exception {
        int code = response.getStatusCode();
        if (!callId.equals(regCallId.getCallId()) || code < 200) {
            return;
        }
        if ((code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED) && !authRetried) {
            challenge = (WWWAuthenticateHeader) response.getHeader(
                    code == Response.UNAUTHORIZED ? WWWAuthenticateHeader.NAME : ProxyAuthenticateHeader.NAME);
            authRetried = true;
            sendRegister(pendingExpires);
            return;
        }
        authRetried = false;
        int expiration = -1;
        if (code / 100 == 2) {
            ExpiresHeader granted = (ExpiresHeader) response.getHeader(ExpiresHeader.NAME);
            expiration = pendingExpires == 0 ? 0 : granted != null ? granted.getExpires() : pendingExpires;
        }
        registered = expiration > 0;
        if (deleted) {
            ep.retired.remove(this);
            return;
        }
        onRegState(new OnRegStateParam(code, response.getReasonPhrase(), expiration));
    }
}
