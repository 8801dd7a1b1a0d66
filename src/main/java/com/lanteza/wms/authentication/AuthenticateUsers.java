/*
 * Checks each RTSP request's Authorization header against a user-to-password map read once in
 * init. A missing or failing header gets a 401 response that carries a Basic or Digest challenge,
 * depending on the mode fixed at construction. A Digest answer is accepted only if it echoes this
 * instance's nonce and its response hash matches the one rebuilt from the stored password. init
 * must run before authenticateRTSP, because users stays null until then.
 */
package com.lanteza.wms.authentication;

import java.io.File;
import java.util.Map;

import com.lanteza.util.Base64;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.util.AuthenticationUtils;

/** Basic or digest authentication against the users of the vhost's conf/publish.password. */
public class AuthenticateUsers implements IAuthenticateRTSP
{
	/**
	 * Realm sent in every challenge; Digest clients use it when they build their hash.
	 */
	public static final String REALM = "Streaming Server";

	/**
	 * Chosen once in the constructor. It decides both the challenge that is sent and the only
	 * scheme isValid accepts.
	 */
	private boolean digest = false;
	private Map<String, String> users = null;
	/**
	 * Made once per instance and shared by every challenge this handler issues. A Digest answer
	 * carrying any other nonce fails.
	 */
	private String nonce = MD5DigestUtils.md5Hex(System.nanoTime() + ":" + Math.random());

	public AuthenticateUsers(boolean digest)
	{
		this.digest = digest;
	}

	public void init(IApplicationInstance appInstance)
	{
		// The map comes from <vhost home>/conf/publish.password and is not reloaded afterwards.
		users = AuthenticationUtils.readPasswordFile(new File(appInstance.getVHost().getHomePath(), "conf" + File.separator + "publish.password"));
	}

	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		String authorization = request.getHeader("authorization");
		// A missing header and a failed check end the same way: the 401 below.
		if (authorization != null && isValid(authorization, request.getMethodString()))
			return true;
		RTSPResponseMessage response = new RTSPResponseMessage();
		response.setResponseCode(401);
		response.setResponseMessage("Unauthorized");
		// CSeq is copied from the request so the client can match the 401 to what it sent.
		response.setCSeq(request.getCSeq());
		response.setHeader("WWW-Authenticate", digest ? "Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\"" : "Basic realm=\"" + REALM + "\"");
		responses.addMessage(response);
		return false;
	}

	private boolean isValid(String authorization, String method)
	{
		// The scheme prefix is compared case-insensitively. A Basic header is refused in Digest
		// mode and the reverse.
		if (!digest && authorization.toLowerCase().startsWith("basic "))
		{
			String userPass = new String(Base64.decode(authorization.substring(6).trim()));
			int colon = userPass.indexOf(':');
			// The split is at the first colon only, so "bob:a:b" gives user "bob" and password
			// "a:b". colon > 0 refuses an empty user name.
			return colon > 0 && userPass.substring(colon + 1).equals(users.get(userPass.substring(0, colon)));
		}
		if (digest && authorization.toLowerCase().startsWith("digest "))
		{
			Map<String, String> values = AuthenticationUtils.parseAuthenticationValues(authorization.substring(7));
			String password = users.get(values.get("username"));
			// An unknown user or a foreign nonce is refused before any hash is computed.
			if (password == null || !nonce.equals(values.get("nonce")))
				return false;
			String expected = MD5DigestUtils.generateAuth(method, values.get("uri"), values.get("username"), password, values.get("realm"), nonce, values.get("qop"), values.get("nc"), values.get("cnonce"));
			return expected != null && expected.equals(values.get("response"));
		}
		return false;
	}
}
