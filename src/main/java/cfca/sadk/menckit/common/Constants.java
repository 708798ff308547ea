package cfca.sadk.menckit.common;

/**
 * 常用常量
 * 
 *
 */
public class Constants {
    /**
     * SM4 GCM 模式
     */
    public static int MODE_GCM = 1;

    /**
     * SM4 CBC 模式
     */
    public static int MODE_CBC = 0;

    /**
     * SM4 GCM ICVLENGTH 96
     */
    public static int GCM_ICVLENGTH = 96;

}
