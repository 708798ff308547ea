package org.bouncycastle.jcajce.provider.asymmetric.sm;

import java.security.SecureRandom;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.jce.spec.ECParameterSpec;

/**
 * Stand-in for CFCA SADK: the curve sm2p256v1 and a key pair generator on it.
 * The shaded jar moves it to {@code cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm}.
 */
public final class SM2Params {

    public static final X9ECParameters sm2Curve = GMNamedCurves.getByName("sm2p256v1");

    public static final ECDomainParameters sm2DomainParameters = new ECDomainParameters(sm2Curve);

    public static final ECParameterSpec sm2ParameterSpec =
            new ECParameterSpec(sm2Curve.getCurve(), sm2Curve.getG(), sm2Curve.getN(), sm2Curve.getH());

    public static final ECKeyPairGenerator generators = new ECKeyPairGenerator();

    static {
        generators.init(new ECKeyGenerationParameters(sm2DomainParameters, new SecureRandom()));
    }

    private SM2Params() {
    }
}
