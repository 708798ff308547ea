/*
 * Pairs a ServerRandom with a result held either as bytes or as a file. The package-private
 * constructors set the unused one to null.
 */
package cfca.sadk.menckit.server.impl;

import java.io.File;

public class SM2Result {

    public final ServerRandom random;
    public final byte[] data;
    public final File file;

    SM2Result(ServerRandom random, byte[] data) {
        this(random, data, null);
    }

    SM2Result(ServerRandom random, File file) {
        this(random, null, file);
    }

    public SM2Result(ServerRandom random, byte[] data, File file) {
        this.random = random;
        this.data = data;
        this.file = file;
    }

}
