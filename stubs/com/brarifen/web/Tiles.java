/*
 * Stand-in for the OpenStreetMap tile server (tile.openstreetmap.org/{z}/{x}/{y}.png) that the
 * dashboard's map card draws; a renderer is not rebuilt here. Each tile is a plain 256x256 PNG:
 * a land colour that shifts with the tile's place, framed by a darker grid line, so neighbouring
 * tiles and zoom levels can be told apart.
 */
package com.brarifen.web;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class Tiles {
    private static final Pattern TILE = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)\\.png");

    private Tiles() { }

    static WebStandIn.Reply answer(WebStandIn.Request request) throws Exception {
        Matcher tile = TILE.matcher(request.path);
        if (!tile.matches()) return null;
        int zoom = Integer.parseInt(tile.group(1)), x = Integer.parseInt(tile.group(2)), y = Integer.parseInt(tile.group(3));
        if (zoom > 19 || x >= 1 << zoom || y >= 1 << zoom) return null;
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D canvas = image.createGraphics();
        float shade = ((x + y) % 2) * 0.06f + (zoom % 4) * 0.02f;
        canvas.setColor(new Color(0.93f - shade, 0.91f - shade, 0.85f - shade));
        canvas.fillRect(0, 0, 256, 256);
        canvas.setColor(new Color(0x9AA5B1));
        canvas.drawRect(0, 0, 255, 255);
        canvas.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new WebStandIn.Reply(200, "image/png", png.toByteArray());
    }
}
