import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/*
 * Writes the game's resources into the folder given as the argument, in the formats the game reads:
 *   java src/gen/GenerateResources.java src/main/resources
 * Art is blank: every image is one plain colour of its own. Only the font's glyphs are drawn, from a
 * JDK font, so that the texts can be read. It is run by hand and is no part of the MIDlet jar.
 */
public final class GenerateResources {
    static final String[] LANGUAGES = { "en", "fr", "it", "de", "es" };

    // Texts 0-24 of each language as the menus and screens use them. "\n" is a new line.
    static final String[][] TEXTS = {
        { "New game", "Options", "Sound: on", "Sound: off", "Back", "Loading...", "Reset", "Exit", "Resume",
          "Arrows or 2, 4, 6, 8 turn and walk, 5 jumps, 0 or the middle key attacks. Take the crystals and the key, keep away from gaps and enemies, and reach the exit.",
          "Pause", "Quit level", "Level", "Yes", "No", "Score", "World", "Level complete", "Continue", "Game over",
          "Main menu", "How to play", "About", "A game for MIDP 2.0 phones.\n\nVersion ",
          "\n\nControls:\nUp or 2: walk up\nDown or 8: walk down\nLeft or 4: walk left\nRight or 6: walk right\n5: jump\n0 or select: attack\nLeft soft key: pause and next\nRight soft key: back\n\nTake every crystal, find the key and reach the exit of each level. Beat the boss of level 9 to open the portal to the other world." },
        { "Nouvelle partie", "Options", "Son : oui", "Son : non", "Retour", "Chargement...", "Effacer", "Quitter", "Reprendre",
          "Les flèches ou 2, 4, 6, 8 tournent et avancent, 5 saute, 0 ou la touche centrale attaque. Prends les cristaux et la clé, évite les trous et les ennemis, et atteins la sortie.",
          "Pause", "Quitter le niveau", "Niveau", "Oui", "Non", "Score", "Monde", "Niveau terminé", "Continuer", "Partie terminée",
          "Menu principal", "Comment jouer", "À propos", "Un jeu pour téléphones MIDP 2.0.\n\nVersion ",
          "\n\nCommandes :\nHaut ou 2 : monter\nBas ou 8 : descendre\nGauche ou 4 : à gauche\nDroite ou 6 : à droite\n5 : sauter\n0 ou sélection : attaquer\nTouche gauche : pause et suite\nTouche droite : retour\n\nPrends chaque cristal, trouve la clé et atteins la sortie de chaque niveau. Bats le chef du niveau 9 pour ouvrir le portail vers l'autre monde." },
        { "Nuova partita", "Opzioni", "Suono: sì", "Suono: no", "Indietro", "Caricamento...", "Azzera", "Esci", "Riprendi",
          "Le frecce o 2, 4, 6, 8 girano e camminano, 5 salta, 0 o il tasto centrale attacca. Prendi i cristalli e la chiave, evita buche e nemici e raggiungi l'uscita.",
          "Pausa", "Esci dal livello", "Livello", "Sì", "No", "Punti", "Mondo", "Livello completato", "Continua", "Fine partita",
          "Menu principale", "Come giocare", "Info", "Un gioco per telefoni MIDP 2.0.\n\nVersione ",
          "\n\nComandi:\nSu o 2: cammina su\nGiù o 8: cammina giù\nSinistra o 4: a sinistra\nDestra o 6: a destra\n5: salta\n0 o selezione: attacca\nTasto sinistro: pausa e avanti\nTasto destro: indietro\n\nPrendi ogni cristallo, trova la chiave e raggiungi l'uscita di ogni livello. Batti il capo del livello 9 per aprire il portale verso l'altro mondo." },
        { "Neues Spiel", "Optionen", "Ton: an", "Ton: aus", "Zurück", "Lädt...", "Zurücksetzen", "Beenden", "Weiter",
          "Pfeile oder 2, 4, 6, 8 drehen und gehen, 5 springt, 0 oder die mittlere Taste greift an. Sammle die Kristalle und den Schlüssel, meide Löcher und Gegner und erreiche den Ausgang.",
          "Pause", "Level verlassen", "Level", "Ja", "Nein", "Punkte", "Welt", "Level geschafft", "Fortsetzen", "Spiel vorbei",
          "Hauptmenü", "So wird gespielt", "Über", "Ein Spiel für MIDP-2.0-Handys.\n\nVersion ",
          "\n\nTasten:\nOben oder 2: nach oben\nUnten oder 8: nach unten\nLinks oder 4: nach links\nRechts oder 6: nach rechts\n5: springen\n0 oder Auswahl: angreifen\nLinke Softtaste: Pause und weiter\nRechte Softtaste: zurück\n\nSammle jeden Kristall, finde den Schlüssel und erreiche den Ausgang jedes Levels. Besiege den Boss von Level 9, um das Tor zur anderen Welt zu öffnen." },
        { "Nueva partida", "Opciones", "Sonido: sí", "Sonido: no", "Volver", "Cargando...", "Borrar", "Salir", "Seguir",
          "Las flechas o 2, 4, 6, 8 giran y andan, 5 salta, 0 o la tecla central ataca. Coge los cristales y la llave, evita los huecos y los enemigos y llega a la salida.",
          "Pausa", "Dejar el nivel", "Nivel", "Sí", "No", "Puntos", "Mundo", "¡Nivel superado!", "Continuar", "Fin del juego",
          "Menú principal", "Cómo jugar", "Acerca de", "Un juego para teléfonos MIDP 2.0.\n\nVersión ",
          "\n\nControles:\nArriba o 2: subir\nAbajo o 8: bajar\nIzquierda o 4: a la izquierda\nDerecha o 6: a la derecha\n5: saltar\n0 o selección: atacar\nTecla izquierda: pausa y seguir\nTecla derecha: volver\n\nCoge cada cristal, encuentra la llave y llega a la salida de cada nivel. Vence al jefe del nivel 9 para abrir el portal al otro mundo." },
    };

    // Each world's story per language: the names of levels 1-9, then the pages: 0 and 1 for the
    // hub's story cell (stage 0 or 13), 2 the closing story of a level (stage 8 or 24).
    static final String[][][] STORIES = {
        { { "Green Hills", "Sunny Shore", "Old Mill", "Deep Cave", "Wind Bridge", "Misty Lake", "Stone Maze", "High Tower", "Boss Lair",
            "Welcome to the islands! Step on a door to see its level.", "Each level you clear opens the next door.", "Well done! The crystals of this level are safe." },
          { "Ice Field", "Snow Pass", "Frozen Lake", "Crystal Cave", "Cold Peak", "Storm Gate", "Ice Maze", "Sky Castle", "Ice Throne",
            "This is the ice world. Its doors lead to new levels.", "Beat its boss to go back whenever you like.", "Well done! The ice gives up its crystals." } },
        { { "Vertes Collines", "Plage Dorée", "Vieux Moulin", "Grotte Noire", "Pont du Vent", "Lac Brumeux", "Labyrinthe", "Haute Tour", "Antre du Chef",
            "Bienvenue sur les îles ! Monte sur une porte pour voir son niveau.", "Chaque niveau réussi ouvre la porte suivante.", "Bravo ! Les cristaux de ce niveau sont sauvés." },
          { "Champ de Glace", "Col Enneigé", "Lac Gelé", "Grotte de Cristal", "Pic Glacé", "Porte des Vents", "Dédale Gelé", "Château du Ciel", "Trône de Glace",
            "Voici le monde de glace. Ses portes mènent à de nouveaux niveaux.", "Bats son chef pour revenir quand tu veux.", "Bravo ! La glace rend ses cristaux." } },
        { { "Colli Verdi", "Riva del Sole", "Vecchio Mulino", "Grotta Buia", "Ponte del Vento", "Lago Nebbioso", "Labirinto", "Torre Alta", "Tana del Capo",
            "Benvenuto sulle isole! Sali su una porta per vedere il suo livello.", "Ogni livello superato apre la porta seguente.", "Bravo! I cristalli di questo livello sono salvi." },
          { "Campo di Ghiaccio", "Passo Innevato", "Lago Gelato", "Grotta di Cristallo", "Picco Gelido", "Porta dei Venti", "Dedalo Gelato", "Castello del Cielo", "Trono di Ghiaccio",
            "Questo è il mondo di ghiaccio. Le sue porte portano a nuovi livelli.", "Batti il suo capo per tornare quando vuoi.", "Bravo! Il ghiaccio rende i suoi cristalli." } },
        { { "Grüne Hügel", "Sonnenstrand", "Alte Mühle", "Tiefe Höhle", "Windbrücke", "Nebelsee", "Steinlabyrinth", "Hoher Turm", "Bosshöhle",
            "Willkommen auf den Inseln! Tritt auf eine Tür, um ihr Level zu sehen.", "Jedes geschaffte Level öffnet die nächste Tür.", "Gut gemacht! Die Kristalle dieses Levels sind sicher." },
          { "Eisfeld", "Schneepass", "Gefrorener See", "Kristallhöhle", "Kalter Gipfel", "Sturmtor", "Eislabyrinth", "Himmelsburg", "Eisthron",
            "Das ist die Eiswelt. Ihre Türen führen zu neuen Levels.", "Besiege ihren Boss, um jederzeit zurückzukehren.", "Gut gemacht! Das Eis gibt seine Kristalle frei." } },
        { { "Colinas Verdes", "Playa del Sol", "Viejo Molino", "Cueva Oscura", "Puente del Viento", "Lago de Niebla", "Laberinto", "Torre Alta", "Cueva del Jefe",
            "¡Bienvenido a las islas! Pisa una puerta para ver su nivel.", "Cada nivel superado abre la puerta siguiente.", "¡Muy bien! Los cristales de este nivel están a salvo." },
          { "Campo de Hielo", "Paso Nevado", "Lago Helado", "Cueva de Cristal", "Pico Helado", "Puerta del Viento", "Laberinto Helado", "Castillo del Cielo", "Trono de Hielo",
            "Este es el mundo de hielo. Sus puertas llevan a nuevos niveles.", "Vence a su jefe para volver cuando quieras.", "¡Muy bien! El hielo devuelve sus cristales." } },
    };

    // The root texts: the language names, then the line shown before the language menu.
    static final String[] ROOT = { "English", "Français", "Italiano", "Deutsch", "Español",
            "\tLanguage\nLangue\nLingua\nSprache\nIdioma" };

    // The digits stand in reverse order so that the glyph of digit v is glyph('0') - v.
    static final String DIGITS = "9876543210";
    static String glyphs;
    static File out;

    public static void main(String[] args) throws IOException {
        out = new File(args.length > 0 ? args[0] : "src/main/resources");
        Set<Character> used = new LinkedHashSet<>();
        for (char c : DIGITS.toCharArray()) used.add(c);
        for (char c : "./".toCharArray()) used.add(c);
        for (String[] texts : TEXTS) collect(used, texts);
        for (String[][] story : STORIES) for (String[] texts : story) collect(used, texts);
        collect(used, ROOT);
        StringBuilder chars = new StringBuilder();
        for (char c : used) chars.append(c);
        glyphs = chars.toString();
        if (glyphs.length() > 254) throw new IllegalStateException("more than 254 glyphs");

        write("k.dat", keys());
        write("f.dat", font());
        write("m.dat", texts(ROOT));
        for (int i = 0; i < LANGUAGES.length; i++) {
            write(LANGUAGES[i] + "/m.dat", texts(TEXTS[i]));
            write(LANGUAGES[i] + "/h1.dat", texts(STORIES[i][0]));
            write(LANGUAGES[i] + "/h2.dat", texts(STORIES[i][1]));
        }
        write("l.png", png(12, 12, 0xff8000));
        write("s0.png", png(176, 208, 0x2050a0));
        write("t.png", png(120, 36, 0x30a040));
        write("g.dat", common());
        write("g1.dat", world(1, new int[] { 0x87ceeb, 0x58a038, 0x8b6b3a, 0x2e8b57, 0x9ad07a }));
        write("g2.dat", world(2, new int[] { 0xbcd4e6, 0xe8f4ff, 0x9fc3dd, 0x7090b0, 0xffffff }));
        write("b.dat", sprites(new int[][] { { 20, 28 }, { 20, 28 } }, new int[] { 0, 0xb01030, 0x801020 }));
        write("s1.dat", levels(0));
        write("s2.dat", levels(13));
    }

    static void collect(Set<Character> used, String[] texts) {
        for (String text : texts) {
            for (char c : text.toCharArray()) {
                if (c != ' ' && c != '\n' && c != '\t') used.add(c);
            }
        }
    }

    static void write(String name, byte[] data) throws IOException {
        File file = new File(out, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(data);
        }
    }

    /* The key codes of the emulator's default device; bit i of the game's key masks is code i. */
    static byte[] keys() throws IOException {
        int[] codes = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -1, -2, -3, -4, -6, -7, 42, 35, -5 };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(codes.length * 4);
        for (int code : codes) data.writeInt(code);
        return bytes.toByteArray();
    }

    /* A byte, the spacing (twice the space width), the line height, the characters, the widths and
     * offsets, then each glyph as an int length and a PNG drawn in yellow. */
    static byte[] font() throws IOException {
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics metrics = probe.getGraphics().getFontMetrics(font);
        int lineHeight = metrics.getAscent() + metrics.getDescent();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeByte(0);
        data.writeByte(metrics.charWidth(' ') * 2);
        data.writeByte(lineHeight);
        data.writeUTF(glyphs);
        for (char c : glyphs.toCharArray()) data.writeByte(metrics.charWidth(c));
        for (int i = 0; i < glyphs.length(); i++) data.writeByte(0);
        for (char c : glyphs.toCharArray()) {
            BufferedImage glyph = new BufferedImage(Math.max(1, metrics.charWidth(c)), lineHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = glyph.createGraphics();
            g.setFont(font);
            g.setColor(Color.YELLOW);
            g.drawString(String.valueOf(c), 0, metrics.getAscent());
            g.dispose();
            byte[] image = encode(glyph);
            data.writeInt(image.length);
            data.write(image);
        }
        return bytes.toByteArray();
    }

    /* The texts as glyph indices: 255 a space, 254 'n' a new line, 254 'c' centres what follows;
     * then the count of offsets and the offsets, text k spanning offsets k to k + 1. */
    static byte[] texts(String[] texts) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        short[] offsets = new short[texts.length + 1];
        for (int i = 0; i < texts.length; i++) {
            for (char c : texts[i].toCharArray()) {
                if (c == ' ') {
                    text.write(255);
                } else if (c == '\n' || c == '\t') {
                    text.write(254);
                    text.write(c == '\n' ? 'n' : 'c');
                } else {
                    text.write(glyphs.indexOf(c));
                }
            }
            offsets[i + 1] = (short) text.size();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(text.size());
        data.write(text.toByteArray());
        data.writeInt(offsets.length);
        for (short offset : offsets) data.writeShort(offset);
        return bytes.toByteArray();
    }

    static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.dispose();
        return encode(image);
    }

    static byte[] encode(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /* Sounds, the icons (lives, crystal, key, levels done), the cursor sheet, the common sprites,
     * the actor types and pool, the grid and the story stage table. */
    static byte[] common() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // Sound 0 a crystal, 1 the menu tune, 2 a life lost.
        byte[][] sounds = { wav(new int[] { 1320, 1760 }, 60), wav(new int[] { 523, 659, 784, 659, 523, 784 }, 180), wav(new int[] { 220, 165 }, 150) };
        data.writeByte(sounds.length);
        for (byte[] sound : sounds) {
            data.writeInt(sound.length);
            data.write(sound);
        }
        int[][] icons = { { 12, 12, 0xe03030 }, { 12, 12, 0x40c0ff }, { 12, 12, 0xffd700 }, { 12, 12, 0x40e040 }, { 24, 72, 0xffffff } };
        for (int[] icon : icons) {
            byte[] image = png(icon[0], icon[1], icon[2]);
            data.writeInt(image.length);
            data.write(image);
        }
        // Slots 0/1 the player's front and back, 2/3 the enemy's, then crystal, key, story, open
        // door, shut trigger, portal and exit.
        int[][] sizes = { { 12, 20 }, { 12, 20 }, { 12, 16 }, { 12, 16 }, { 6, 8 }, { 8, 6 }, { 10, 10 }, { 12, 18 }, { 12, 18 }, { 14, 20 }, { 14, 14 } };
        int[] colours = { 0, 0x20a020, 0x107010, 0xc02020, 0x801010, 0x60e0ff, 0xffd700, 0xff80ff, 0x8b4513, 0x404040, 0x9040ff, 0xffffff };
        data.write(sprites(sizes, colours));
        // Types: the player, an enemy, the boss (sprite slot, climb, hits, patrol pause, step ticks).
        byte[] types = { 0, 1, 0, 0, 8, 2, 1, 1, 8, 8, 39, 1, 3, 0, 8 };
        data.writeByte(types.length);
        data.write(types);
        data.writeByte(4);
        data.writeByte(8);
        data.writeByte(8);
        // The end of each story stage's pages: stages 0 and 13 show pages 0-1, 8 and 24 page 2.
        for (int stage = 0; stage < 27; stage++) {
            data.writeByte(stage == 0 || stage > 12 && stage < 24 ? 2 : stage < 8 ? 2 : 3);
        }
        return bytes.toByteArray();
    }

    /* A world's floor tiles (sprite slots 35/36 or 37/38), then its map: the backdrop parts and
     * their placements, the tiles of each height, the sprites of each look and the hub entries. */
    static byte[] world(int world, int[] palette) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        int[][] parts = { { 20, 12 }, { 20, 12 }, { 176, 60 }, { 40, 30 } };
        data.write(sprites(new int[][] { parts[0], parts[1] }, palette));
        data.writeByte(2);
        data.write(chunk(parts[2], 3));
        data.write(chunk(parts[3], 4));
        // Part 0 lays the ground along the bottom; part 1 two hills, the second sloping down.
        int[][] placements = { { 0, 176, 60, 0, 148, 0 }, { 1, 40, 30, 10, 110, 0 }, { 1, 40, 30, 120, 100, 1 } };
        data.writeByte(placements.length);
        for (int[] place : placements) for (int value : place) data.writeByte(value);
        int first = world == 1 ? 35 : 37;
        data.write(new byte[] { 6, 0, (byte) first, (byte) (first + 1), (byte) (first + 1), (byte) (first + 1), (byte) (first + 1) });
        data.write(new byte[] { 8, 0, 4, 5, 6, 7, 8, 9, 10 });
        // The hub cell beside each door: the start (0, 3) for level 0, (k - 1, 1) for level k, (0, 2) for 9.
        data.write(new byte[] { 10, 24, 8, 9, 10, 11, 12, 13, 14, 15, 16 });
        return bytes.toByteArray();
    }

    /* A sprite file: the shared PNG parts, a count byte and each image, in one palette whose colour
     * 0 is see-through. Image i is a plain rectangle of colour i + 1. */
    static byte[] sprites(int[][] sizes, int[] palette) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
        data.write(new byte[] { 13, 'I', 'H', 'D', 'R', 0, 0, 0, 0, 0, 0, 0, 0, 8, 3 });
        data.write(new byte[] { 'I', 'D', 'A', 'T' });
        byte[] plte = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; i++) {
            plte[3 * i] = (byte) (palette[i] >> 16);
            plte[3 * i + 1] = (byte) (palette[i] >> 8);
            plte[3 * i + 2] = (byte) palette[i];
        }
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        pngChunk(payload, "PLTE", plte);
        pngChunk(payload, "tRNS", new byte[] { 0 });
        data.writeShort(payload.size() - 13);
        data.write(payload.toByteArray());
        ByteArrayOutputStream trailer = new ByteArrayOutputStream();
        pngChunk(trailer, "IEND", new byte[0]);
        data.write(trailer.toByteArray());
        data.writeByte(sizes.length);
        for (int i = 0; i < sizes.length; i++) data.write(chunk(sizes[i], i + 1));
        return bytes.toByteArray();
    }

    /* One image for CrocGame.readPng: the length of its zlib data (a single stored block of
     * filter byte and pixels per row), the data, then width and height. */
    static byte[] chunk(int[] size, int colour) throws IOException {
        int rows = (size[0] + 1) * size[1];
        byte[] pixels = new byte[rows];
        for (int i = 0; i < rows; i++) pixels[i] = (byte) (i % (size[0] + 1) == 0 ? 0 : colour);
        Adler32 adler = new Adler32();
        adler.update(pixels);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(2 + 5 + rows + 4);
        data.write(new byte[] { 0x78, 0x01, 1, (byte) rows, (byte) (rows >> 8), (byte) ~rows, (byte) (~rows >> 8) });
        data.write(pixels);
        data.writeInt((int) adler.getValue());
        data.writeShort(size[0]);
        data.writeShort(size[1]);
        return bytes.toByteArray();
    }

    static void pngChunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("ISO-8859-1"));
        crc.update(body);
        data.writeInt(body.length);
        data.writeBytes(type);
        data.write(body);
        data.writeInt((int) crc.getValue());
    }

    /* A mono 8-bit 8 kHz WAV playing each frequency for the given milliseconds. */
    static byte[] wav(int[] notes, int millis) throws IOException {
        int per = 8 * millis;
        byte[] samples = new byte[notes.length * per];
        for (int n = 0; n < notes.length; n++) {
            for (int i = 0; i < per; i++) {
                samples[n * per + i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * notes[n] * i / 8000.0));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeBytes("RIFF");
        data.writeInt(Integer.reverseBytes(36 + samples.length));
        data.writeBytes("WAVEfmt ");
        data.writeInt(Integer.reverseBytes(16));
        data.writeShort(Short.reverseBytes((short) 1));
        data.writeShort(Short.reverseBytes((short) 1));
        data.writeInt(Integer.reverseBytes(8000));
        data.writeInt(Integer.reverseBytes(8000));
        data.writeShort(Short.reverseBytes((short) 1));
        data.writeShort(Short.reverseBytes((short) 8));
        data.writeBytes("data");
        data.writeInt(Integer.reverseBytes(samples.length));
        data.write(samples);
        return bytes.toByteArray();
    }

    /*
     * Levels 0-9 of a world on the 8 x 8 grid, cell (x, y) at index 8 y + x: the hub (layout 0),
     * one layout shared by levels 1-8 and the boss level (layout 2). story is the hub's story stage.
     */
    static byte[] levels(int story) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[] { 0, 1, 1, 1, 1, 1, 1, 1, 1, 2 });
        // The hub: doors to levels 1-8 along y = 0, door 9 at (1, 2), the portal at (1, 3) and the
        // story cell at (0, 4); the player faces up.
        int[][] hub = grid();
        for (int k = 1; k <= 8; k++) hub[k - 1][2] = 127 + k;
        hub[17][2] = 136;
        hub[25][2] = 137;
        hub[32][2] = story;
        layout(bytes, hub, new int[] { 0, 24, 2 });
        // A level: the player at (0, 0) facing right along y = 0 past crystal, crystal, gap,
        // crystal, key and floor to the exit; steps of height 3 at (0, 1) and (0, 2); an enemy
        // patrolling y = 1.
        int[][] level = grid();
        level[1][1] = 1;
        level[2][1] = 1;
        level[3][0] = 0;
        level[4][1] = 1;
        level[5][1] = 2;
        level[7][2] = 254;
        level[8][0] = 3;
        level[16][0] = 3;
        layout(bytes, level, new int[] { 0, 0, 1, 1, 12, 1 });
        // The boss level: the player at (0, 0) facing right, the boss standing at (2, 0).
        layout(bytes, grid(), new int[] { 0, 0, 1, 2, 2, 3 });
        return bytes.toByteArray();
    }

    /* 64 cells of height 1, no item, no trigger (127). */
    static int[][] grid() {
        int[][] cells = new int[64][];
        for (int i = 0; i < 64; i++) cells[i] = new int[] { 1, 0, 127 };
        return cells;
    }

    static void layout(ByteArrayOutputStream bytes, int[][] cells, int[] actors) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int[] cell : cells) for (int value : cell) body.write(value);
        body.write(actors.length / 3);
        for (int value : actors) body.write(value);
        new DataOutputStream(bytes).writeShort(body.size());
        body.writeTo(bytes);
    }
}
