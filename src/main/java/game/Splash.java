package game;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/** 启动标志: 封面之前依次显示的标志图片 (GameScreen2.run / paigw) */
final class Splash {

    /** 标志图片, 显示完后由 run() 释放 */
    static Image[] images;
    /** 每张标志的背景色 */
    static int[] colors;
    /** 当前显示的标志 */
    static int index = 0;
    /** 每张标志显示的帧数 (run() 每帧 500 毫秒) */
    static int frameTime = 6;
    /** "更多游戏"链接 (无) */
    static String url = "";

    static {
        colors = new int[]{0xFFFFFF};
        try {
            images = new Image[]{Image.createImage("/logo/last.png")};
        }
        catch (IOException e) {
        }
    }
}
