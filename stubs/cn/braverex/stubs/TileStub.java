package cn.braverex.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stands in for the map renderers: WMS GetMap, WMTS GetTile and Google/Bing-style tile servers.
 * Every GET is answered with a plain PNG of the requested WIDTH x HEIGHT (else 256 x 256): a
 * white tile with its own bounds drawn as a black frame.
 */
public class TileStub extends StubServer {
	public TileStub() throws java.io.IOException {
		super();
	}

	@Override
	protected Object[] answer(String path, Map<String, String> q, String body) throws Exception {
		int w = Integer.parseInt(q.getOrDefault("width", "256"));
		int h = Integer.parseInt(q.getOrDefault("height", "256"));
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.setColor(Color.BLACK);
		g.drawRect(0, 0, w - 1, h - 1);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return new Object[] { out.toByteArray(), "image/png" };
	}
}
