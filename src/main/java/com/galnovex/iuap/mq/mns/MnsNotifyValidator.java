package com.galnovex.iuap.mq.mns;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 阿里云MNS 推送消息签名校验
 * 校验HTTP推送请求确实来自MNS
 */
public class MnsNotifyValidator {

	private static final Logger logger = LoggerFactory.getLogger(MnsNotifyValidator.class);

	/**
	 * Verifies the Authorization header, the Base64 SHA1withRSA signature of the string-to-sign,
	 * with the public key of the X.509 certificate downloaded from certUrl.
	 * @param method  HTTP method, upper case
	 * @param target  request path
	 * @param headers request headers, names in any case
	 * @param certUrl URL of the signing certificate
	 * @return true only when the signature matches; every failure is logged and gives false
	 */
	public static boolean authenticate(String method, String target, Map<String, String> headers, String certUrl) {
		try {
			Map<String, String> lower = new TreeMap<>();
			for (Map.Entry<String, String> h : headers.entrySet()) {
				lower.put(h.getKey().toLowerCase(Locale.ENGLISH), h.getValue());
			}
			String authorization = lower.get("authorization");
			String date = lower.get("date");
			if (authorization == null || date == null) {
				logger.error("Authorization or Date header not found!");
				return false;
			}
			StringBuilder toSign = new StringBuilder(method).append('\n')
					.append(StringUtils.defaultString(lower.get("content-md5"))).append('\n')
					.append(StringUtils.defaultString(lower.get("content-type"))).append('\n')
					.append(date).append('\n');
			for (Map.Entry<String, String> h : lower.entrySet()) {
				if (h.getKey().startsWith("x-mns-")) {
					toSign.append(h.getKey()).append(':').append(h.getValue()).append('\n');
				}
			}
			toSign.append(target);

			Certificate cert;
			try (InputStream in = new URL(certUrl).openStream()) {
				cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
			}
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(cert.getPublicKey());
			signature.update(toSign.toString().getBytes(StandardCharsets.UTF_8));
			if (signature.verify(Base64.decodeBase64(authorization))) {
				return true;
			}
			logger.error("signature does not match, string to sign is {}", toSign);
		} catch (Exception e) {
			logger.error("authenticate error, certificate url is {}", certUrl, e);
		}
		return false;
	}
}
