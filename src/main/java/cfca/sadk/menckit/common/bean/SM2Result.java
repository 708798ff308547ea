/*
 * Immutable holder pairing a ServerRandom with a result held either as a byte array or as a file;
 * each two-argument constructor leaves the other form null.
 */
package cfca.sadk.menckit.common.bean;

import cfca.sadk.menckit.server.impl.ServerRandom;

import java.io.File;

public class SM2Result
{
    /**
     * Public and final; the holder adds no accessors or checks.
     */
    public final ServerRandom random;

    public final byte[] data;

    public final File file;

    /**
     * The file is set to null.
     */
    public SM2Result(final ServerRandom random, final byte[] data)
    {
        this(random, data, null);
    }

    /**
     * The data is set to null.
     */
    public SM2Result(final ServerRandom random, final File file)
    {
        this(random, null, file);
    }

    public SM2Result(final ServerRandom random, final byte[] data, final File file)
    {
        this.random = random;
        this.data = data;
        this.file = file;
    }
}
