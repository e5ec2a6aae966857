package kd.taxc.tdm.formplugin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.host.Host;
import kd.bos.host.Store;

/** Starts each test on a fresh host with the test seed data. */
public class Seed {
	public static void load() {
		load("seed.json");
	}

	public static void load(String resource) {
		Host.reset();
		try (InputStream in = Seed.class.getResourceAsStream("/" + resource)) {
			Store.seed(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
