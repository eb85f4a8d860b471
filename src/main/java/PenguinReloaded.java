/*
 * Acts as the MIDlet entry point and as a static toolkit for the game screen held in
 * GameView.instance. The lifecycle methods create, show, pause and resume that one view, and
 * exitGame tears it down. Resources are read through one shared stream: loadResource opens a file
 * named by a number and reads its 4-byte big-endian size header, and the read* helpers then
 * consume the payload. Images are reference-counted, and sprite indices from 53 upward are
 * resolved through spriteTable rows. Settings and three high scores persist as a 19-byte record.
 * Menu and list widgets keep all their state in static fields: each must be set up with its init
 * call before it is drawn or navigated, and cleared afterwards.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public class PenguinReloaded extends MIDlet {
	/**
	 * Set by exitGame so that a second call does nothing. startApp resets it only when it builds a
	 * new view.
	 */
	public static boolean exiting;

	/**
	 * Colour used by drawText for its outline and shadow passes, before the text itself is drawn
	 * in its own colour. Set through setBackground.
	 */
	public static int bgRed, bgGreen, bgBlue;

	/**
	 * The single open resource stream. readByte, readShort and readBytes all read from it, so only
	 * one resource can be parsed at a time, between loadResource and closeStream.
	 */
	public static InputStream dataStream;

	/**
	 * dataSize is the payload length from the resource's 4-byte header. readOffset counts payload
	 * bytes consumed since then, and readScriptExtras uses the difference to skip the rest.
	 */
	public static int readOffset, dataSize;

	/**
	 * Scratch buffer shared by readByte and readShort. It is static, so these reads must not
	 * interleave across threads.
	 */
	private static byte[] readBuffer = new byte[4];

	/**
	 * Holds the store only while loadSave or saveGame is working and is null otherwise, so
	 * closeSave knows whether anything is open.
	 */
	public static RecordStore recordStore;

	public static Random random = new Random(System.currentTimeMillis());

	/**
	 * A music request recorded by playMusic is held here until updateMusic starts it. musicPending
	 * marks that one is waiting.
	 */
	public static boolean musicLooping, musicPending = false;

	/**
	 * Index into dataBlocks of the requested MIDI data. musicStartTime is the request time used
	 * for the 500 ms delay.
	 */
	public static int musicTrack;

	public static long musicStartTime;

	/**
	 * Styling shared by the menu and list widgets: arrow triangle size (at least 3), the gap
	 * between text and arrows, line spacing, arrow shadow and highlight colours, and the text
	 * colours for selected, hovered and disabled list rows.
	 */
	public static int arrowSize, itemSpacing, highlightRed, highlightGreen, highlightBlue, shadowRed, shadowGreen, shadowBlue, lineSpacing, selectedRed, selectedGreen, selectedBlue, hoveredRed, hoveredGreen, hoveredBlue, disabledRed, disabledGreen, disabledBlue;

	/**
	 * skipDisabled makes vertical list navigation step over disabled rows. compactText makes
	 * wrapText join words with no space. blinkPhase flips every 500 ms of updateBlink time and
	 * alternates the scroll arrows. arrowsRightSide moves menu arrows outside the right edge.
	 */
	public static boolean skipDisabled, compactText, blinkPhase, arrowsRightSide;

	/**
	 * topOffset is added to listY when lists lay out rows. menuScroll is the vertical pixel offset
	 * of the first menu row and is clamped between menuScrollMin and 0 by scrollMenu. blinkTimer
	 * accumulates milliseconds for updateBlink.
	 */
	public static int topOffset, menuScroll, menuScrollMin, menuX, menuY, menuWidth, menuHeight, menuFlags, menuStyle, menuRed, menuGreen, menuBlue, blinkTimer;

	public static String[] menuItems;

	public static Font menuFont;

	/**
	 * Animation ids, one per list item, drawn next to the rows. initList preloads each through
	 * GameView.preload and clearList releases them.
	 */
	public static short[] listIcons, listHighlightIcons;

	/**
	 * Drawn over disabled rows. A negative value means no cursor icon, and it is then neither
	 * preloaded nor released.
	 */
	public static short cursorIcon;

	/**
	 * Parallel to listItems. It may be null, meaning no row is disabled.
	 */
	public static boolean[] listDisabled;

	/**
	 * listScroll is the pixel offset of the first vertical row, listCursor the selected index, and
	 * listHoverIndex a row drawn in the hovered colour (-1 for none).
	 */
	public static int listX, listY, listWidth, listHeight, listFlags, listStyle, listRed, listGreen, listBlue, listScroll, listCursor, listHoverIndex;

	public static String[] listItems;

	public static Font listFont;

	/**
	 * Column used in every five-entry string table through localize. The value is persisted as the
	 * first byte of the save record.
	 */
	public static byte languageIndex;

	/**
	 * Set by loadSettings when the stored language index was out of range and was replaced by 0.
	 */
	public static boolean badLanguage;

	/**
	 * The order here, English, French, German, Italian, Spanish, is the column order of every
	 * localized table below.
	 */
	public static final String[] languageCodes = { "en", "fr", "de", "it", "es" };

	public static final String[] languageNames = { "English", "Français", "Deutsch", "Italiano", "Español" };

	public static final String[] removeLabels = { "Remove", "Effacer", "Remove", "Remove", "Remove" };

	public static final String[] waitMessages = { "Please wait...", "Veuillez patienter...", "Bitte warten...", "Attendere prego...", "Por favor, espere..." };

	public static final String[] pauseLabels = { "Pause", "Pause", "Pause", "Pausa", "Pausa" };

	public static final String[] lowMemoryMessages = { "Free some memory!", "Libérez de la mémoire!", "Sorgen Sie für mehr Speicherplatz!", "E’ necessario maggior spazio di memoria!", "¡Libera algo de memoria!" };

	public static final String[] offLabels = { "Off", "Désactivé", "Aus", "Disattivato", "Desactivado" };

	public static final String[] lowLabels = { "Low", "Bas", "Leise", "Basso", "Bajo" };

	public static final String[] normalLabels = { "Normal", "Normal", "Normal", "Normale", "Normal" };

	public static final String[] onLabels = { "On", "Activé", "Ein", "Attivato", "Activado" };

	public static final String[] backToMenuPrompts = { "Do you want to go back to the main menu?", "Voulez-vous revenir au menu principal?", "Möchtest du zurück ins Hauptmenü?", "Tornare al menu principale?", "¿Quieres volver al menú principal?" };

	public static final String[] resetLabels = { "Reset game", "Réinitialiser", "Zurücksetzen", "Ripristina", "Restablecer juego" };

	public static final String[] deleteSavesPrompts = { "Do you really want to delete all your saves?", "Voulez-vous vraiment effacer toutes vos sauvegardes?", "Möchtest du wirklich alle gespeicherten Spiele löschen?", "Eliminare tutti i dati salvati?", "¿Estás seguro que quieres borrar todos los datos?" };

	public static final String[] playLabels = { "Play", "Jouer", "Spielen", "Gioca", "Juegar" };

	public static final String[] highScoresLabels = { "HighScores", "HighScores", "High Scores", "Punteggi massimi", "Puntuación máxima" };

	public static final String[] optionsLabels = { "Options", "Options", "Optionen", "Opzioni", "Opciones" };

	public static final String[] soundLabels = { "Sound", "Son", "Sound", "Audio", "Sonido" };

	public static final String[] vibratorLabels = { "Vibrator", "Vibreur", "Vibration", "Vibratore", "Vibrador" };

	public static final String[] helpLabels = { "Help", "Aide", "Hilfe", "Aiuto", "Ayuda" };

	public static final String[] controlsLabels = { "Controls", "Contrôles", "Steuerung", "Comandi", "Controles" };

	public static final String[] instructionsLabels = { "Instructions", "Instructions", "Anleitung", "Istruzioni", "Instrucciones" };

	public static final String[] creditsLabels = { "Credits", "Crédits", "Credits", "Credits", "Créditos" };

	public static final String[] quitLabels = { "Quit", "Quitter", "Beenden", "Esci", "Abandonar" };

	public static final String[] quitPrompts = { "Do you want to quit?", "Voulez-vous quitter?", "Möchten Sie das Spiel beenden?", "Preferisci terminare il gioco?", "¿Quieres abandonar?" };

	public static final String[] languageLabels = { "Language", "Langue", "Sprache", "Lingua", "Idioma" };

	/**
	 * Inside these texts, '=' is a forced line break that wrapText turns into a new line.
	 */
	public static final String[] controlsHelpTexts = {
			"Use directional pad (or 2, 8, 4, 6) to move Leo and Flex.=Use action key (or 5) to whip Flex strait forward, or to grapple around (on grapple tiles). Long Up and Down slightly moves the camera.",
			"Déplacer Léo et Flex avec le pad directionnel ou 2, 8, 4, 6.=Lancer Flex tout droit avec la touche action ou 5, ou bien comme grappin (depuis et sur les cases grappin uniquement).=Haut et Bas longs permettent de légèrement déplacer la caméra.",
			"Mit Hilfe der Richtungstasten (oder 2, 8, 4, 6) Leo und Flex bewegen.= Mit der Action-Taste (oder 5) Flex geradeaus schleudern, oder greifen (auf Greiferplatten). Durch langes Drücken auf die Aufwärts- und Abwärtstasten wird die Kamera leicht bewegt.",
			"Utilizzare il pad direzionale (o 2, 8, 4, 6) per spostare Leo e Flex.=Tasto action (o 5) per lanciare Flex in avanti o per usarlo come rampino (unicamente sulle caselle rampino). Su e Giù tenuto lungo sposta leggermente la camera.",
			"Utiliza la tecla direccional (o 2, 8, 4, 6) para desplazar a Leo y Flex.=Utiliza la tecla acción o 5 para lanzar a Flex, o para luchar (sobre cajas lanzadera). Pulsa durante un rato las teclas de Arriba y abajo para desplazar ligeramente la cámara." };

	public static final String[] missionBriefTexts = {
			"Your mission's brief:=- Stop the metal scraps from exiting the room.=- Move the crates on the blue pipe to destroy the system.=- Run for your life through the exit door before the room explodes.",
			"Votre mission:=- Empêcher la ferraille de sortir de la salle.=- Déplacer les caisses sur le tuyau bleu pour bloquer le système.=- Prendre ses pattes à son bec pour trouver la sortie avant l'explosion.=La touche Pause permet de voir la totalité de la salle.",
			"Ihre Aufgabe:=- Verhindern, dass der Schrott aus dem Raum gelangt.=- Die Kisten auf dem blauen Rohr verschieben, um das System zu zerstören.=- Rennen Sie durch den Ausgang um Ihr Leben, bevor der Raum explodiert.",
			"Missione:=- Impedire alla ferraglia di uscire dal locale.=- Sposta le casse sul tubo blu per ingolfare il sistema.=- Tagliare la corda al più presto e uscire prima che salti tutto per aria.",
			"Tu misión:=- Evitar que la chatarra salga de la habitación.=- Desplaza las cajas sobre el tubo azul para destruir el sistema.=- Salva el pellejo atravesando la puerta de salida antes de que explote la habitación." };

	public static final String[] openingLines = { "Ahaa, so this is where they're building their damned machine...", "Alors c'est ici qu'ils fabriquent leur fichue machine...", "Aha, hier bauen sie also ihre verdammte Maschine...", "Ah-ha, ecco dove costruiscono la dannata macchina...",
			"Ahaa, entonces es aquí donde fabrican su maldita máquina..." };

	public static final String[] startHintLines = { "Yes, start by looking around using LEFT and RIGHT.", "Oui, pour commencer à explorer, va à DROITE et à GAUCHE.", "Ja, sieh dich mit LINKS und RECHTS erst einmal um.", "Sì, dai un'occhiata in giro andando a SINISTRA e a DESTRA.",
			"Sí, para empezar a explorar, utiliza IZQUIERDA y DERECHA." };

	public static final String[] exitDoorLines = { "Look, an EXIT door! It is closed.", "Tiens, une porte EXIT! Elle est fermée.", "Oh, eine Ausgangstür! Sie ist geschlossen.", "Guarda, un porta di USCITA! Ma è chiusa.", "Mira, ¡una puerta de SALIDA! Está cerrada." };

	public static final String[] escapeLines = { "Don't worry, we'll escape through it if it gets too hot in here...", "T'inquiète, elle nous permettra de nous échapper tout à l'heure si y'a le feu aux poudres...", "Keine Sorge, durch die Tür können wir fliehen, wenn es hier drin zu heiß wird...", "Niente paura, è di là che usciremo quando comincerà a fare caldo...", "No te preocupes, escaparemos a través de la puerta si empieza a hacer demasiado calor aquí..." };

	public static final String[] fallLines = { "Hey, what should I do... fall??? You remember that my flying ability is ridiculous, jumping isn't my specialty either...", "Hey je fais quoi là, je tombe? Tu te souviens que je ne vole pas, et que question saut c'est pas ça non plus...",
			"He, was soll ich tun... vielleicht fallen? Du weißt doch, dass ich kein toller Flieger bin, und Springen ist auch nicht meine Spezialität...", "Che dovrei fare, cadere??? Sai che volo meno di un pollo, e non sono nemmeno campione di salto...",
			"Hey, ¿qué hago pues... caerme? Recuerda que mis habilidades para volar son ridículas, y saltar tampoco es mi especialidad..." };

	public static final String[] springLines = { "Go ahead, no worries; I can see a SPRING down there that will allow us to bounce back up if necessary.", "Vas-y, pas de souci, je vois un RESSORT là-dessous qui te permettra de remonter au besoin.", "Weiter, keine Angst, da unten sehe ich ein FEDER, die uns im Notfall wieder hochschleudert.", "Buttati, niente paura, vedo una MOLLA laggiù che ci farà rimbalzare su se occorre.",
			"Adelante, no te preocupes; puedo ver un MUELLE ahí abajo que nos permitirá rebotar en caso necesario." };

	public static final String[] penguinLines = { "A penguin, HURRY, push ACTION (or 5) to slap him! It will be our little bonus...", "Un pingouin, vite, appuie sur ACTION (ou 5) pour le dézinguer! Ce sera notre bonus...", "Ein Pinguin, SCHNELL, drück ACTION (oder 5), um ihm eine zu verpassen! Das wird unser Bonus...", "Un pinguino, presto, premi ACTION (o 5) per tramortirlo! Sarà il nostro bonus...",
			"Un pingüino, DATE PRISA, pulsa ACCIÓN (ó 5) para DARLE UNA BOFETADA! Será nuestro bonus..." };

	public static final String[] assemblyLines = { "So this is the ASSEMBLY LINE! If I get this right, the metal scraps enter from here...", "La fameuse CHAINE de MONTAGE! Les pièces arrivent donc par ici...", "Das berühmte MONTAGEBAND! Wenn ich das richtig sehe, kommt der Schrott hier an...", "Toh, la CATENA DI MONTAGGIO! Se non mi sbaglio, la ferraglia dovrebbe entrare da qui...",
			"¡Así que esta es la CADENA DE MONTAJE! Las piezas de metal entran por aquí..." };

	public static final String[] bluePipeLines = { "... yes, and they exit the room through the BLUE PIPE.", "... oui, et elles sont absorbées par le TUYAU BLEU.", "... und verschwindet durch das BLAUE ROHR.", "...già, e viene espulsa attraverso il TUBO BLU.", "... sí, y salen de la habitación mediante el TUBO AZUL." };

	public static final String[] destroyLines = { "We must destroy this evil machine!", "Faut qu'on casse ce truc infernal!", "Wir müssen diese teuflische Maschine zerstören!", "Dobbiamo distruggere questa macchina infernale!", "¡Tenemos que destruir esta malvada máquina!" };

	public static final String[] crateLines = { "I know what we'll do! Let's push this CRATE in the PIPE, it will destroy the system!", "Tu sais quoi, on va pousser cette CAISSE dans le TUYAU, ça va bloquer la machine!", "Ich weiß, was wir machen! Wir schieben diese KISTE ins ROHR, dadurch wird das System zerstört!", "So come fare! Spingiamo questa CASSA nel TUBO, ingolferemo la macchina!", "¡Ya sé lo que haremos! Vamos a empujar esta CAJA hacia el TUBO, ¡destruirá el sistema!" };

	public static final String[] actionConfirmLines = { "Pushing the ACTION key right?", "En appuyant sur ACTION, c'est ça?", "Mit der ACTION Taste, richtig?", "Premendo su ACTION, giusto?", "Pulsando la tecla ACCIÓN ¿verdad?" };

	public static final String[] precisionLines = { "Precisely!", "Précisément!", "Genau!", "Esatto!", "¡Exacto!" };

	public static final String[] apocalypseLines = { "SCHBLIM BLAM, the Apocalypse is near! EVERYTHING IS ABOUT TO BLOW! Run Leo, RUN to the EXIT door!", "SCHBLIM BLAM, l'Apocalypse est proche! TOUT VA PETER! Vite, retournons à la porte EXIT.", "SCHBLIM BLAM, die Apokalypse ist nahe! ALLES GEHT IN DIE LUFT! Lauf Leo, SCHNELL zum Ausgang!",
			"PATAPUM, arriva l'Apocalisse! STA PER SALTARE TUTTO! Corri Leo, CORRI verso la porta di USCITA!", "¡SCHBLIM BLAM, el Apocalipsis está cerca! ¡VA A SALTAR TODO POR LOS AIRES! Corre Leo, CORRE hacia la puerta de SALIDA!" };

	public static final String[] springHintLines = { "Use the SPRINGS to bounce back up!", "Utilise les RESSORTS pour remonter!", "Benutz die FEDERN um wieder hoch zu springen!", "Sfrutta le MOLLE per rimbalzare!", "¡Utiliza los MUELLES para rebotar!" };

	public static final String[] pipeWarningLines = { "Watch out! Do not fall in the PIPE, it would crush us in a second!", "Attention à ne pas tomber dans le TUYAU, il nous broierait en moins de deux.", "Achtung! Fall nicht ins ROHR, dort würden wir sofort zerquetscht!", "Occhio a non cadere nel TUBO, ti stritolerebbe in un attimo!", "¡Cuidado! ¡No te caigas en el TUBO, nos aplastará en un segundo!" };

	public static final String[] meterHintLines = { "Check out the METER in the top right corner. We must demolish this room before the foreman has checked the displayed number of metal scraps.",
			"Vise un peu le COMPTEUR en haut à droite, il faut tout casser avant que le contre-maître ait atteint son quota de ferraille.",
			"Achte auf den ZÄHLER rechts oben in der Ecke. Wir müssen den Raumzerstören, ehe der Vorarbeiter die Zahl der Schrotteile abgelesen hat.",
			"Controlla il CONTATORE sull'angolo in alto a destra. Dobbiamo distruggere il locale prima che il caposquadra raggiunga la sua quota di ferraglia.",
			"Verifica el CONTADOR en la esquina superior derecha. Tenemos que derribar esta habitación antes de que el capataz compruebe el número mostrado de piezas de metal." };

	public static final String[] roomDestroyedLines = { "Great! We have destroyed the first room! Let's see what we have here...", "Bravo! On a réussi à détruire la salle précédente. Passons à celle-ci...", "Super! Den ersten Raum haben wir zerstört! Mal sehen, was hier ist...", "Evviva! Abbiamo distrutto il primo locale. E qui cosa ci sarà...", "¡Genial! ¡Hemos destruido la primera habitación! Vamos a ver qué tenemos aquí..." };

	public static final String[] grappleLines = { "Leo, throw me as a lasso from this GRAPPLE tile pushing the ACTION key.", "Léo... Utilise-moi comme un lasso depuis cette case GRAPPIN en appuyant sur la touche ACTION.", "Leo, wirf mir von dieser GREIFER-Platte aus ein Lasso zu, drück dazu ACTION.", "Leo, lanciami un lasso da questa casella RAMPINO premendo su ACTION .",
			"Leo, lánzame como un lazo desde esta caja LANZADERA pulsando la tecla ACCIÓN." };

	public static final String[] huhLines = { "Huh?", "Hein?", "Häh?", "Eh?", "¿Qué?" };

	public static final String[] grappleRetryLines = { "Come on... Aim at another GRAPPLE tile with the cursor, push ACTION again and whizz, I'll get you there in a second!", "Oui, vise une autre case GRAPPIN avec le curseur, appuie à nouveau sur ACTION et whizz, en un clin d'oeil je t'y propulse!",
			"Mach schon... Ziele mit dem Cursor auf eine andere GREIFER-Platte, drücke noch mal ACTION und zack, habe ich dich!", "Avanti... Mira a un'altra casella RAMPINO con il cursore, premi ACTION di nuovo e fiondati, ti ci porto in un secondo!", "¡Vamos... Busca otra caja LANZADERA con el cursor, pulsa ACCIÓN otra vez y sal zumbando, te pillaré en un segundo!" };

	public static final String[] okLines = { "OK my useful friend, I'll try it immediately.", "Ca marche mon petit Flex, j'essaie tout de suite.", "OK, mein nützlicher Freund, ich versuch' es sofort!", "OK amico, ci provo subito.", "Esto funciona mi querido amigo, lo probaré de inmediato." };

	public static final String[] chickenLines = { "A small step for me, a giant leap for the chikenkind!", "Un petit pas pour moi; un pas de géant pour le poulailler!", "Ein kleiner Schritt für mich, ein Riesenschritt für die Hühnerwelt!", "Un piccolo passo per me, un passo da gigante per tutto il pollame!", "¡Un pequeño paso para mí, un paso de gigante para el gallinero!" };

	public static final String[] teleporterLines = { "The penguins have adopted new technologies... Look at these TELEPORTERS...", "Les pingouins ont de nouvelles technologies... Regarde-moi ces TELEPORTEURS...", "Die Pinguine wenden neue Technologien an... Kaum zu glauben: TELEPORTER...", "I pinguini hanno adottato nuove tecnologie... Guarda quei TELETRASPORTI...",
			"Los pingüinos poseen nuevas tecnologías... Observa estos TELETRANS- PORTADORES..." };

	public static final String[] teleporterQuestionLines = { "I wonder how it works!?!", "Je me demande comment ça marche!?!", "Wie das Ding wohl funktioniert!?", "Chissà come funzionano?!", "Me pregunto cómo funcionará..." };

	public static final String[] dazzledLines = { "My valiant friend, I am dazzled by your stupidity!", "Tu m'éblouis de stupidité mon vaillant camarade! ", "Ich bin erschüttert von so viel Dummheit, mein edler Freund!", "Mio valente amico, la tua stupidità mi sorprende!", "¡Mi valiente amigo, me sorprende tu estupidez!" };

	public static final String[] teleporterWowLines = { "Yeah! This room is garnished with teleporters... Getting down will be hard like hell!", "Waouh! Cette salle est truffée de téléporteurs... Ca va être un enfer d'arriver en bas!",
			"Wow! Dieser Raum ist gespickt mit Teleportern... Da runterzu- kommen, wird ganz schön schwer!", "Sì! Questa stanza è piena di teletrasporti... Scendere sarà difficilissimo!", "¡Vaya! Esta sala está decorada con teletrans- portadores... ¡¡Llegar abajo va a ser un infierno!!" };

	public static final String[] trustLines = { "I know you can do it! Leo, trust your instincts!", "Je sais que tu peux le faire! Aie confiance en toi Léo!", "Du schaffst das, ich weiß es! Glaub an dich, Leo!", "So che puoi farcela! Segui il tuo istinto, Leo!", "¡Sé que puedes hacerlo! ¡Leo, confía en tu instinto!" };

	public static final String[] fatherLines = { "I am your father!!!", "Je suis ton père!!!", "Ich bin dein Vater!!!", "Io sono tuo padre!!!", "¡¡¡Soy tu padre!!!" };

	public static final String[] nonsenseLines = { "Stop talking nonsense, we are here to save the world...", "Arrête de délirer, on est là pour sauver le monde...", "Hör auf, Unsinn zu reden. Wir sind hier, um die Welt zu retten...", "Non dire sciocchezze, siamo qui per salvare il mondo...", "Deja de decir tonterías, hemos venido a salvar el mundo..." };

	public static final String[] machineQuestionLines = { "What's this weird machine they are constructing?", "C'est quoi cette machine bizarre qu'ils construisent?", "Was bauen die da für eine komische Maschine?", "Cos'è quella strana macchina che stanno costruendo?", "¿Qué clase de máquina extraña están construyendo?" };

	public static final String[] panzerFreezerLines = { "It's the Panzer-Freezer! An enormous gun full of liquid nitrogen!", "C'est le Panzer-Freezer! Un énorme canon bourré d'azote liquide!", "Das ist der Panzer- Froster! Eine riesige Waffe voller Flüssig- stickstoff!", "È il Panzer-Freezer! Un enorme gabbiano pieno di azoto liquido!",
			"¡Es el Panzer-Freezer! ¡Una pistola enorme llena de nitrógeno líquido!" };

	public static final String[] whatForLines = { "But for what is it used for?", "Mais à quoi ça sert???", "Aber wofür soll das gut sein?", "Ma a che serve?", "¿Pero para qué se utiliza?" };

	public static final String[] sunIceLines = { "To change the Sun into the biggest ice-ball in the whole Universe!!!", "A faire du soleil la plus grosse boule de glace dans l'univers!!!", "Um die Sonne in die größte Eiskugel des Universums zu verwandeln!", "A trasformare il sole nella sfera di ghiaccio più grossa dell'universo!!!",
			"¡¡¡Para transformar el sol en la bola de hielo más grande del universo!!!" };

	public static final String[] sorbetLines = { "A Sun flavored sorbet, what a good idea...", "Un sorbet au soleil... Quelle bonne idée!!!", "Ein Eis mit Sonnenge- schmack, keine schlechte Idee...", "Un sorbetto al sole, che splendida idea...", "Un sorbete de sol, qué buena idea..." };

	public static final String[] disappointLines = { "You are disappointing me, Leo...", "Tu me désoles Léo... Sache-le!!!", "Du enttäuschst mich, Leo...", "Mi deludi, Leo...", "Me decepcionas, Leo..." };

	public static final String[] penguinIntroLines = { "Look, Flex, a strange penguin! He really looks beefy!", "Regarde Flex, y'a un pingouin bizarre! Il a l'air vachement costaud celui-là!", "Kuck mal, Flex, was für ein komischer Pinguin! Der sieht irre muskulös aus!", "Guarda che strano pinguino, Flex! Sembra bello in carne!", "¡Mira, Flex, un pingüino extraño! ¡Parece que está muy cachas!" };

	public static final String[] headArmorLines = { "Don't throw my head against his armor, I hold to it!!", "Tu ne me défonces pas la tête contre son armure, j'y tiens!!!", "Stoß meinen Kopf doch nicht dauernd gegen seine Panzerung! Ich häng an ihm!", "Non farmi sbattere contro la sua armatura, ci sono attaccato!!", "¡No me lances de cabeza contra su armadura, en serio!" };

	public static final String[] penguinSpeciesLines = { "Penguin species occupations are so freakish!", "Le Pingouin est une espèce qui a des occupations bizarres!", "Pinguine tun ganz schön merkwürdige Dinge!", "I pinguini si dedicano a ben strane attività!", "¡Las ocupaciones de la especie pingüina son imprevisibles!" };

	public static final String[] weirdosLines = { "You bet... Look at these weirdos!!", "Je ne te le fais pas dire... Regarde-moi ces zozos!!!", "Und ob ... Sieh dir nur diese Komiker an!", "Puoi dirlo forte... Guarda che tipi strambi!!", "Y que lo digas... ¡Mira estos bichos raros!" };

	public static final String[] runAwayLines = { "We should run away before everything blows up...", "On devrait dégager le terrain avant de tout faire péter...", "Wir sollten weglaufen, bevor alles in die Luft fliegt...", "Dovremmo andarcene prima che salti tutto in aria...", "Deberíamos huir antes de que todo explote..." };

	public static final String[] slapMoreLines = { "If you mean slapping more penguins, I'm ready!!!", "Si ça veut dire dégommer du pingouin... c'est OK!!!", "Wenn das heißt, noch mehr Pinguine umzuhauen, bin ich dabei!!!", "Se c'è da strapazzare altri pinguini, io ci sto!!!", "¡¡¡Si te refieres a seguir pegando a los pingüinos, estoy listo!!!" };

	public static final String[] foremanWarningLines = { "BEWARE LEO! THE FOREMAN ONLY NEEDS TO CHECK 3 METAL SCRAPS!!", "GAFFE LEO! LE CONTRE MAITRE N'A BESOIN QUE DE TROIS FERRAILLES POUR SON QUOTA!!!", "VORSICHT, LEO! DER VORARBEITER MUSS NUR 3 METALLTEILE ÜBERPRÜFEN!", "ATTENTO, LEO! AL SUPERVISORE MANCANO SOLO 3 ROTTAMI!!", "¡CUIDADO, LEO! ¡¡EL CAPATAZ SOLO NECESITA 3 CHATARRAS MÁS!!" };

	public static final String[] objectsLines = { "Some magnets, a teleporter, springs and metal scraps... Interesting...", "Des aimants, un téléporteur, des ressort et du métal... intéressant...", "Ein paar Magneten, ein Teleporter, Federn und Metallteile... Interessant...", "Dei magneti, un teletrasporto, molle e rottami di metallo... Interessante...",
			"Unos imanes, un teletrans- portador, muelles y chatarra... Interesante..." };

	public static final String[] inventoryLines = { "Are you making an inventory?", "Tu fais l'inventaire ou quoi?", "Machst du Inventur?", "Stai facendo l'inventario?", "¿Estás haciendo inventario?" };

	public static final String[] brainLines = { "Me usin' me brain, Sir!", "Je réflexi moi Môôôsieur!", "Ich tu am Nachdenken sein!", "Sto usando il cervello, signore!", "¡Estoy usando el coco, señor!" };

	public static final String[] crateStrangeLines = { "Look at the crate's position! Isn't it strange?", "Regarde où est la caisse! C'est étrange non?", "Schau mal, wo die Kiste steht! Komisch, oder?", "Guarda la posizione di quella cassa! Non è strana?", "¡Mira la posición de la caja! ¿No es rara?" };

	public static final String[] questionsLines = { "So what? You know me, I never ask questions to myself...", "Bah tu sais, moi, je ne me pose pas de questions...", "Wieso? Du weißt doch, ich denk über so was nicht nach...", "E con ciò? Mi conosci, lo sai che non mi pongo mai domande...", "¿Y qué? Ya me conoces, nunca me pregunto las cosas..." };

	public static final String[] brainTeaserLines = { "This is the problem indeed... This rooms looks like a brain-teaser!!!", "C'est bien le problème... Cette salle a l'air casse-tête!!!", "Das ist ja das Problem... Dieser Raum sieht wie eine Denkaufgabe aus!!!", "È proprio questo il problema... Questa stanza è un enigma!!!", "Ese es el problema... ¡¡¡Esta sala parece un rompecabezas!!!" };

	public static final String[] noPenguinLines = { "No penguin?!? Too bad...", "Pas de pingouins?!? Dommage...", "Keine Pinguine?! Wie schade...", "Niente pinguini?!? Peccato...", "¿Ningún pingüino? Lástima..." };

	public static final String[] switchLines = { "Look at this SWITCH, I think that if you whip it, it will change the conveyor belts direction.", "Regarde ce SWITCH, je pense que si tu le fouettes, ça change la direction du ou des tapis. ", "Sieh dir diesen SCHALTER an. Wenn du ihn bewegst, ändert das bestimmt die Richtung des Fließbands.",
			"Guarda questo INTERRUTTORE: se lo attivi cambia la direzione dei nastri trasportatori.", "Mira este INTERRUPTOR, creo que si lo golpeas, cambiará la dirección de la cinta transportadora." };

	public static final String[] keepThinkingLines = { "Just keep thinking... Here I go!!", "Occupe-toi de penser... Moi j'y vais!!!", "Denk ruhig weiter nach... Ich leg los!!!", "Tu continua a pensare... Io vado!!", "Sigue pensando... ¡¡Allá voy!!" };

	public static final String[] scaredLines = { "I'm afraid, Flex! It's much too complicated for me!", "J'ai peur Flex! Ca a l'air trop compliqué pour moi!!!", "Ich hab Angst, Flex! Das ist mir viel zu kompliziert!", "Ho paura, Flex! È troppo complicato per me!", "¡Tengo miedo, Flex! ¡Es demasiado complicado para mí!" };

	public static final String[] breatheLines = { "Breathe... Go step by step... You'll find it simple. Look at the SWICTHES carefully and everything will go fine.", "Respire... Vas-y pas à pas... tu verras que c'est simple. Regarde l'influence des SWITCHs et tout ira bien.",
			"Ganz ruhig... Einen Schritt nach dem anderen... Das ist ganz einfach. Sieh dir die SCHALTER genau an, dann klappt alles prima.", "Respira... un passo dopo l'altro... sarà semplice, vedrai. Guarda attentamente gli INTERRUTTORI e tutto andrà per il meglio.",
			"Respira... Ve paso a paso... Te será fácil. Mira los INTERRUPTORES con atención y todo saldrá bien." };

	public static final String[] trickyRoomLines = { "What a tricky room. It will be hard to handle the SWITCHES and the conveyor belts.", "Cette salle m'a l'air bien sournoise. J'ai l'impression que les SWITCHs et les tapis roulants vont être difficiles à gérer.",
			"Das ist ja ein fieser Raum. Mann, das wird ganz schön schwierig mit all den SCHALTERN und Fließbändern.", "Che stanza complessa. Non sarà facile manovrare gli INTERRUTTORI e i nastri trasportatori.", "Qué sala más complicada. Será difícil manejar los INTERRUPTORES  y las cintas transport- adoras." };

	public static final String[] zenLines = { "Don't worry yourself sick, look at the bright side of life! Keep zen, small beetle...", "Tu te fais tout le temps du mouron, prends la vie du bon côté! Reste zen petit scarabée...",
			"Zerbrich dir nicht zu sehr den Kopf, sieh es mal positiv! Zen ist dein Ziel, kleiner Käfer...", "Non preoccuparti tanto, guarda il lato positivo! Devi essere più zen, insettucolo...", "¡No te preocupes tanto, mira el lado bueno de la vida! Mantén una actitud zen, pequeño saltamontes..." };

	public static final String[] whoLines = { "Who do you think you are?!?", "Mais tu te prends pour qui!?!?", "Für wen hältst du dich eigentlich?!?", "Ma chi ti credi di essere?!?", "¿Quién te crees que eres?" };

	public static final String[] kingLines = { "I am the king of the world!!!", "I am the king of the world!!!", "Ich bin der König der Welt!!!", "Io sono il re del mondo!!!", "¡¡¡Soy el rey del mundo!!!" };

	/**
	 * The first '$' is replaced with the room number through replaceDollarInt. Any later '$' is
	 * left as it is.
	 */
	public static final String[] roomDestroyedFormats = { "Room $ destroyed!", "Salle $ détruite!", "Raum $ zerstört!", "Locale $ distrutto!", "¡Habitación $ destruida!" };

	public static final String[] alertBonusLabels = { "AlertBonus", "BonusAlerte", "Alarmbonus", "BonusAllerta", "AlertaBonus" };

	public static final String[] totalLabels = { "COMBINED TOTAL", "TOTAL CUMULE", "GESAMTSUMME", "TOTALE ACCUMULATO", "TOTAL ACUMULADO" };

	public static final String[] scoreLabels = { "Score", "Score", "Punktestand", "Score", "Puntuación" };

	public static final String[] ptsLabels = { "pts", "pts", "Punkte", "punti", "pts" };

	public static final String[] roomLabels = { "Room", "Salle", "Raum", "Locale", "Habitación" };

	public static final String[] throughWallLabels = { "Through the Wall", "Passe Muraille", "Durch die Wand", "Attraverso il muro", "A través de la pared" };

	public static final String[] penguinfallLabels = { "Penguinfall", "Cascade de Pingouins", "Pinguinkaskade", "Cascata di pinguini", "Cascada de pingüinos" };

	public static final String[] rainyDayLabels = { "Rainy Day", "Jour Pluvieux", "Regentag", "Giorno di pioggia", "Día lluvioso" };

	public static final String[] triptychLabels = { "Triptych", "Triptyque", "Triptychon", "Trittico", "Tríptico" };

	public static final String[] fallingUpLabels = { "Falling Up", "Sans Dessus Dessous", "Durcheinander", "Cadiamo su", "Caída hacia arriba" };

	public static final String[] downForeverLabels = { "Down Forever", "La Chute sans Fin", "Fall ohne Ende", "Giù per sempre", "Caída sin fin" };

	public static final String[] coldRoomLabels = { "Cold Room", "Chambre Froide", "Kalter Raum", "Stanza fredda", "Sala fría" };

	public static final String[] mishMashLabels = { "Mish-Mash", "Méli-Mélo", "Mischmasch", "Miscuglio", "Mezcolanza" };

	public static final String[] switchStoryLabels = { "Switch Story", "Switch Story", "Switch Story", "Switch Story", "Switch Story" };

	public static final String[] switchosteroneLabels = { "Switchosterone", "Switchosterone", "Schaltesteron", "Frenesia di interruttori", "Interruptosterona" };

	public static final String[] fightingLabels = { "Fighting Beak and Nail", "Passe ton Bec d'abord", "Schnabel um Schnabel", "Con le unghie ed il becco", "Pelea con uñas y pico" };

	public static final String[] helloLabels = { "Hello (again)", "Hello (le retour)", "Hallo (zweiter Akt)", "Salve (ci si rivede)", "Hola (de nuevo)" };

	public static final String[] flexReloadedLabels = { "Flex Reloaded", "Flex Revisité", "Flex Reloaded", "Flex Reloaded", "Flex reloaded" };

	/**
	 * The two '=' signs make wrapText emit the heading, then an empty line, then the score line.
	 * The second '=' arrives with an empty word and an empty line, so an empty string is added.
	 */
	public static final String[] newHighscoreFormats = { "New Highscore!==$ pts", "Nouveau Highscore!==$ pts", "Neuer Highscore!==$ Punkte", "Nuovo Highscore!==$ punti", "¡Nuevo Record!==$ pts" };

	/**
	 * getString(id) indexes this array, so an id is simply a position: 0 is removeLabels, 1 is
	 * waitMessages, and so on. Inserting or reordering entries shifts every later id.
	 */
	public static final String[][] allStringTables = { removeLabels, waitMessages, pauseLabels, lowMemoryMessages, offLabels, lowLabels, normalLabels, onLabels, backToMenuPrompts, resetLabels, deleteSavesPrompts, playLabels, highScoresLabels, optionsLabels, soundLabels, vibratorLabels, helpLabels, controlsLabels, instructionsLabels, creditsLabels,
			quitLabels, quitPrompts, languageLabels, controlsHelpTexts, missionBriefTexts, openingLines, startHintLines, exitDoorLines, escapeLines, fallLines, springLines, penguinLines, assemblyLines, bluePipeLines, destroyLines, crateLines, actionConfirmLines, precisionLines, apocalypseLines, springHintLines, pipeWarningLines, meterHintLines,
			roomDestroyedLines, grappleLines, huhLines, grappleRetryLines, okLines, chickenLines, teleporterLines, teleporterQuestionLines, dazzledLines, teleporterWowLines, trustLines, fatherLines, nonsenseLines, machineQuestionLines, panzerFreezerLines, whatForLines, sunIceLines, sorbetLines, disappointLines, penguinIntroLines, headArmorLines,
			penguinSpeciesLines, weirdosLines, runAwayLines, slapMoreLines, foremanWarningLines, objectsLines, inventoryLines, brainLines, crateStrangeLines, questionsLines, brainTeaserLines, noPenguinLines, switchLines, keepThinkingLines, scaredLines, breatheLines, trickyRoomLines, zenLines, whoLines, kingLines, roomDestroyedFormats, alertBonusLabels,
			totalLabels, scoreLabels, ptsLabels, roomLabels, throughWallLabels, penguinfallLabels, rainyDayLabels, triptychLabels, fallingUpLabels, downForeverLabels, coldRoomLabels, mishMashLabels, switchStoryLabels, switchosteroneLabels, fightingLabels, helloLabels, flexReloadedLabels, newHighscoreFormats };

	/**
	 * Row r describes sprite index r + 53. The fields are: image index, source x, source y, width,
	 * height (-1 means the whole image), flags (1 mirror X, 2 mirror Y), then an optional x offset
	 * and y offset that drawSprite subtracts from the target point. For example, row 1
	 * {12,69,0,15,26,0,5,25} is sprite 54: the 15x26 region at (69,0) of image 12, drawn 5 px left
	 * of and 25 px above the given point.
	 */
	public static final short[][] spriteTable = new short[][] { { 12, 69, 0, 15, 26, 0 }, { 12, 69, 0, 15, 26, 0, 5, 25 }, { 12, 69, 0, 15, 26, 0 }, { 12, 69, 0, 15, 26, 0, 10, 25 }, { 6, 0, 0, 23, 21, 0 }, { 6, 0, 0, 23, 21, 0, 16, 10 }, { 6, 0, 36, 15, 13, 0 },
			{ 6, 0, 36, 15, 13, 0, 7, 2 }, { 6, 23, 17, 20, 16, 0 }, { 6, 23, 17, 20, 16, 0, 13, 6 }, { 6, 23, 0, 22, 17, 0 }, { 6, 23, 0, 22, 17, 0, 14, 9 }, { 6, 0, 21, 22, 15, 0 }, { 6, 0, 21, 22, 15, 0, 14, 11 }, { 6, 22, 33, 21, 14, 0 },
			{ 6, 22, 33, 21, 14, 0, 13, 13 }, { 33, 0, 25, 25, 25, 0 }, { 33, 0, 25, 25, 25, 0, 15, 17 }, { 33, 0, 0, 25, 25, 0 }, { 33, 0, 0, 25, 25, 0, 17, 17 }, { 2, 0, 0, 24, 15, 0 }, { 2, 0, 0, 24, 15, 0, 0, 23 },
			{ 2, 24, 17, 6, 17, 0 }, { 2, 24, 17, 6, 17, 0, -18, 18 }, { 2, 0, 17, 24, 17, 0 }, { 2, 0, 17, 24, 17, 0, 0, 23 }, { 2, 24, 0, 6, 17, 0 }, { 2, 24, 0, 6, 17, 0, 0, 23 }, { 13, 46, 23, 41, 23, 0 },
			{ 13, 46, 23, 41, 23, 0, 14, 11 }, { 13, 46, 0, 43, 23, 0 }, { 13, 46, 0, 43, 23, 0, 13, 12 }, { 13, 0, 0, 46, 24, 0 }, { 13, 0, 0, 46, 24, 0, 17, 11 }, { 13, 72, 49, 30, 24, 0 }, { 13, 72, 49, 30, 24, 0, 18, 12 },
			{ 13, 89, 0, 41, 23, 0 }, { 13, 89, 0, 41, 23, 0, 27, 11 }, { 13, 0, 48, 43, 23, 0 }, { 13, 0, 48, 43, 23, 0, 28, 11 }, { 13, 0, 24, 46, 24, 0 }, { 13, 0, 24, 46, 24, 0, 28, 12 }, { 13, 116, 26, 30, 24, 0 },
			{ 13, 116, 26, 30, 24, 0, 11, 12 }, { 11, 0, 0, 35, 34, 0 }, { 9, 0, 21, 25, 20, 0 }, { 9, 0, 21, 25, 20, 0, -16, 6 }, { 9, 0, 0, 24, 21, 0 }, { 9, 0, 0, 24, 21, 0, -16, 9 }, { 9, 0, 41, 25, 20, 0 },
			{ 9, 0, 41, 25, 20, 0, -16, 6 }, { 15, 0, 0, 23, 33, 0, 12, 24 }, { 15, 0, 66, 23, 32, 0, 12, 24 }, { 15, 0, 98, 23, 32, 0, 12, 24 }, { 15, 0, 33, 23, 33, 0, 12, 24 }, { 0, 17, 0, 15, 19, 0 }, { 0, 17, 0, 15, 19, 0, 4, 11 },
			{ 0, 46, 0, 14, 18, 0 }, { 0, 46, 0, 14, 18, 0, 3, 9 }, { 0, 74, 0, 13, 19, 0 }, { 0, 74, 0, 13, 19, 0, 2, 11 }, { 0, 100, 0, 13, 18, 0 }, { 0, 100, 0, 13, 18, 0, 3, 9 }, { 0, 32, 0, 14, 19, 0 },
			{ 0, 32, 0, 14, 19, 0, 7, 11 }, { 0, 60, 0, 14, 18, 0 }, { 0, 60, 0, 14, 18, 0, 7, 9 }, { 0, 87, 0, 13, 19, 0 }, { 0, 87, 0, 13, 19, 0, 5, 11 }, { 0, 113, 0, 13, 18, 0 }, { 0, 113, 0, 13, 18, 0, 5, 9 },
			{ 0, 0, 0, 17, 18, 0 }, { 0, 0, 0, 17, 18, 0, 7, 12 }, { 3, 0, 25, 25, 25, 0 }, { 3, 0, 25, 25, 25, 0, 12, 12 }, { 3, 0, 0, 25, 25, 0 }, { 3, 0, 0, 25, 25, 0, 11, 11 }, { 36, 0, 5, 6, 5, 0 }, { 36, 0, 5, 6, 5, 0, 0, 2 },
			{ 36, 0, 0, 6, 5, 0 }, { 36, 0, 0, 6, 5, 0, 7, 2 }, { 13, 100, 100, 18, 25, 0 }, { 13, 100, 100, 18, 25, 0, 8, 12 }, { 13, 118, 101, 18, 25, 0 }, { 13, 118, 101, 18, 25, 0, 8, 13 }, { 13, 152, 53, 18, 25, 0 },
			{ 13, 152, 53, 18, 25, 0, 9, 12 }, { 13, 136, 101, 18, 25, 0 }, { 13, 136, 101, 18, 25, 0, 10, 13 }, { 13, 82, 100, 18, 26, 0 }, { 13, 82, 100, 18, 26, 0, 1, 18 }, { 13, 134, 75, 18, 26, 0 }, { 13, 134, 75, 18, 26, 0, 9, 18 },
			{ 13, 152, 78, 21, 21, 0 }, { 13, 152, 78, 21, 21, 0, 9, 13 }, { 13, 124, 53, 23, 22, 0 }, { 13, 124, 53, 23, 22, 0, 11, 13 }, { 13, 154, 99, 21, 21, 0 }, { 13, 154, 99, 21, 21, 0, 9, 13 }, { 13, 111, 77, 23, 22, 0 },
			{ 13, 111, 77, 23, 22, 0, 11, 13 }, { 13, 102, 50, 22, 27, 0 }, { 13, 102, 50, 22, 27, 0, 11, 23 }, { 13, 146, 26, 22, 27, 0 }, { 13, 146, 26, 22, 27, 0, 9, 23 }, { 13, 0, 71, 29, 27, 0 }, { 13, 0, 71, 29, 27, 0, 21, 18 },
			{ 13, 87, 23, 29, 26, 0 }, { 13, 87, 23, 29, 26, 0, 21, 18 }, { 13, 130, 0, 29, 26, 0 }, { 13, 130, 0, 29, 26, 0, 21, 18 }, { 13, 29, 100, 28, 25, 0 }, { 13, 29, 100, 28, 25, 0, 19, 14 }, { 13, 43, 48, 29, 27, 0 },
			{ 13, 43, 48, 29, 27, 0, 14, 18 }, { 13, 0, 98, 29, 26, 0 }, { 13, 0, 98, 29, 26, 0, 14, 18 }, { 13, 29, 75, 29, 25, 0 }, { 13, 29, 75, 29, 25, 0, 14, 18 }, { 13, 58, 75, 28, 25, 0 }, { 13, 58, 75, 28, 25, 0, 14, 14 },
			{ 13, 57, 100, 25, 23, 0 }, { 13, 57, 100, 25, 23, 0, 4, 11 }, { 13, 86, 77, 25, 23, 0 }, { 13, 86, 77, 25, 23, 0, 21, 11 }, { 33, 25, 0, 25, 25, 0 }, { 33, 25, 0, 25, 25, 0, 12, 14 }, { 33, 0, 50, 25, 25, 0 },
			{ 33, 0, 50, 25, 25, 0, 12, 13 }, { 10, 0, 17, 24, 15, 0 }, { 10, 0, 17, 24, 15, 0, 16, 4 }, { 10, 0, 0, 23, 17, 0 }, { 10, 0, 0, 23, 17, 0, 15, 9 }, { 33, 75, 125, 16, 14, 0 }, { 33, 75, 125, 16, 14, 0, -7, 17 },
			{ 33, 100, 100, 16, 14, 0 }, { 33, 100, 100, 16, 14, 0, -7, 8 }, { 33, 25, 25, 25, 25, 0 }, { 33, 50, 0, 25, 25, 0 }, { 28, 0, 0, 7, 5, 0, -2, -2 }, { 35, 0, 0, 25, 13, 0 }, { 35, 0, 25, 25, 13, 0 }, { 35, 25, 0, 25, 13, 0 },
			{ 35, 0, 50, 25, 13, 0 }, { 35, 50, 0, 25, 13, 0 }, { 35, 25, 25, 25, 13, 0 }, { 35, 50, 25, 25, 13, 0 }, { 35, 25, 50, 25, 13, 0 }, { 33, 50, 25, 25, 25, 0 }, { 33, 75, 0, 25, 25, 0 }, { 33, 0, 75, 25, 25, 0 },
			{ 33, 25, 50, 25, 25, 0 }, { 33, 0, 100, 25, 25, 0 }, { 33, 25, 75, 25, 25, 0 }, { 33, 50, 50, 25, 25, 0 }, { 33, 75, 25, 25, 25, 0 }, { 31, 25, 0, 25, 25, 0 }, { 31, 0, 50, 25, 25, 0 }, { 31, 25, 25, 25, 25, 0 },
			{ 31, 25, 50, 25, 25, 0 }, { 33, 100, 0, 25, 25, 0 }, { 33, 1, 126, 23, 24, 0, -1, -1 }, { 33, 25, 101, 25, 24, 0, 0, -1 }, { 33, 50, 76, 25, 24, 0, 0, -1 }, { 33, 75, 50, 25, 25, 0 }, { 33, 100, 25, 25, 25, 0 },
			{ 33, 25, 132, 25, 11, 0, 0, -7 }, { 33, 50, 101, 25, 24, 0, 0, -1 }, { 33, 75, 75, 25, 25, 0 }, { 33, 100, 50, 25, 25, 0 }, { 35, 50, 50, 25, 9, 0 }, { 33, 75, 100, 25, 22, 0 }, { 33, 50, 125, 25, 22, 0 },
			{ 5, 0, 0, 25, 29, 0 }, { 5, 0, 0, 25, 29, 0 }, { 5, 0, 29, 25, 29, 0 }, { 5, 0, 29, 25, 29, 0 }, { 33, 100, 76, 25, 21, 0, 0, -1 }, { 31, 0, 0, 25, 25, 0 }, { 31, 0, 25, 25, 25, 0 }, { 1, 0, 25, 25, 25, 0 },
			{ 1, 0, 0, 25, 25, 0 }, { 16, 53, 0, 23, 19, 0 }, { 16, 53, 0, 23, 19, 0, -2, -4 }, { 16, 0, 0, 30, 17, 0 }, { 16, 0, 0, 30, 17, 0, 0, -4 }, { 16, 30, 0, 23, 20, 0 }, { 16, 30, 0, 23, 20, 0, 0, -4 },
			{ 11, 35, 0, 25, 25, 0 }, { 11, 60, 0, 25, 25, 0 }, { 12, 0, 29, 81, 18, 0 }, { 12, 0, 0, 54, 29, 0 }, { 8, 0, 0, 5, 7, 0 }, { 8, 45, 0, 3, 7, 0 }, { 8, 5, 0, 5, 7, 0 }, { 8, 10, 0, 5, 7, 0 }, { 8, 15, 0, 4, 7, 0 },
			{ 8, 20, 0, 5, 7, 0 }, { 8, 25, 0, 5, 7, 0 }, { 8, 30, 0, 5, 7, 0 }, { 8, 35, 0, 5, 7, 0 }, { 8, 40, 0, 5, 7, 0 } };

	public static final short[][][] animationTable = new short[][][] { { { 97, 200 }, { 97, 200 }, { 97, 200 } }, { { 82, 100 }, { 84, 100 }, { 86, 100 }, { 88, 100 } }, { { 90, 100 }, { 92, 100 }, { 94, 100 }, { 96, 100 } }, { { 96, 200 } }, { { 88, 200 } }, { { 190, 100 }, { 191, 100 } }, { { 201, 100 }, { 202, 100 } },
			{ { 203, 100 }, { 204, 100 } }, { { 155, 1600 } }, { { 157, 1600 } }, { { 139, 200 }, { 141, 200 } }, { { 135, 200 }, { 137, 200 } }, { { 139, 200 } }, { { 135, 200 } }, { { 157, 400 } }, { { 155, 400 } }, { { 145, 400 } },
			{ { 143, 400 } }, { { 151, 200 }, { 153, 200 } }, { { 147, 200 }, { 149, 200 } }, { { 159, 100 }, { 161, 100 }, { 163, 100 }, { 165, 100 } }, { { 167, 100 }, { 169, 100 }, { 171, 100 }, { 173, 100 } }, { { 175, 200 } },
			{ { 177, 200 } }, { { 179, 200 } }, { { 181, 200 } }, { { 183, 200 } }, { { 185, 200 } }, { { -1, 200 } }, { { 193, 350 }, { 194, 350 } }, { { 195, 350 }, { 196, 350 } }, { { 199, 150 }, { 200, 150 } }, { { 197, 150 }, { 198, 150 } },
			{ { 331, 350 }, { 332, 350 } }, { { 333, 350 }, { 334, 350 } }, { { 327, 150 }, { 328, 150 } }, { { 329, 150 }, { 330, 150 } }, { { 127, 100 }, { 129, 100 } }, { { 205, 50 }, { 350, 100 }, { 349, 200 } }, { { 206, 50 }, { 352, 100 }, { 351, 200 } }, { { 207, 100 }, { 353, 100 }, { 354, 200 } }, { { 208, 100 }, { 355, 100 }, { 356, 200 } },
			{ { 104, 125 }, { 105, 125 } }, { { 106, 125 }, { 107, 125 } }, { { 109, 200 }, { 111, 200 }, { 113, 200 }, { 115, 200 } }, { { 117, 200 }, { 119, 200 }, { 121, 200 }, { 123, 200 } }, { { 104, 200 } }, { { 106, 200 } },
			{ { 115, 200 } }, { { 123, 200 } }, { { 125, 1600 } }, { { 209, 200 }, { 210, 200 }, { 211, 200 }, { 212, 200 } }, { { 213, 50 }, { 214, 50 }, { 215, 50 }, { 216, 50 }, { 213, 50 }, { 214, 50 }, { 215, 50 }, { 216, 50 } },
			{ { 213, 50 }, { 214, 50 }, { 215, 50 }, { 216, 50 }, { 213, 50 }, { 214, 50 }, { 215, 50 }, { 216, 50 }, { 213, 50 }, { 214, 50 }, { 215, 50 }, { 216, 50 }, { 213, 50 }, { 214, 50 }, { 215, 50 }, { 216, 50 }, { 213, 50 },
			{ 214, 50 }, { 215, 50 }, { 216, 50 }, { 213, 50 }, { 214, 50 }, { 215, 50 }, { 216, 50 }, { 213, 50 }, { 214, 50 }, { 215, 50 }, { 216, 50 }, { 213, 50 }, { 214, 50 }, { 215, 50 }, { 216, 50 } },
			{ { 99, 3500 }, { 101, 200 }, { 103, 300 } }, { { 58, 200 }, { 60, 200 }, { 62, 200 }, { 64, 200 }, { 66, 200 }, { 68, 200 } }, { { 224, 100 }, { 225, 100 }, { 224, 100 }, { 225, 500 } }, { { 232, 200 } }, { { 231, 200 } },
			{ { 434, 200 }, { 435, 200 } }, { { 436, 300 }, { 437, 800 } }, { { 300, 0, -57, -9 }, { 300, 0, -56, -10 }, { 300, 8425, 51, -10 }, { 300, 19, 50, -10 }, { 299, 8993, -56, -10 }, { 299, 76, -56, -10 } },
			{ { 236, 0, -61, -6 }, { 236, 0, -60, -7 }, { 236, 17437, -60, -7 }, { 236, 76, -60, -7 } }, { { 240, 0, 35, -6 }, { 240, 0, 36, -7 }, { 240, 17437, 36, -7 }, { 240, 76, 36, -7 } },
			{ { 238, 0, -49, -6 }, { 238, 0, -48, -7 }, { 238, 17437, -48, -7 }, { 238, 76, -48, -7 } }, { { 238, 0, -19, -6 }, { 238, 0, -18, -7 }, { 238, 17437, -18, -7 }, { 238, 76, -18, -7 } },
			{ { 238, 0, 11, -6 }, { 238, 0, 12, -7 }, { 238, 17437, 12, -7 }, { 238, 76, 12, -7 } }, { { 17, 0, -58, 70 }, { 17, 0, -57, 70 }, { 17, 15578, -57, 70 }, { 17, 0, -57, 70 } },
			{ { 305, 0, -61, -9 }, { 305, 0, -60, -10 }, { 305, 8425, 52, -10 }, { 305, 9012, -60, -10 }, { 305, 76, -60, -10 } }, { { 443, 0, -61, -9 }, { 443, 0, -60, -10 }, { 443, 8425, 52, -10 }, { 443, 19, 51, -10 }, { 442, 8993, -60, -10 }, { 442, 76, -60, -10 } } };

	public static final short[][] tileMappingTable = new short[][] { { 257, 256 }, { 258, 259 }, { 199, 192 }, { 200, 192 }, { 197, 192 }, { 198, 192 }, { 193, 192 }, { 194, 192 }, { 195, 192 }, { 196, 192 }, { 265, 266 }, { 267, 268 }, { 264, 263 }, { 269, 270 }, { 271, 272 }, { 273, 274 }, { 275, 276 }, { 277, 278 }, { 179, 179 }, { 181, 181 }, { 183, 185 },
			{ 292, 292 }, { 129, 129 }, { 131, 133 }, { 187, 205 }, { 189, 205 }, { 187, 206 }, { 189, 206 }, { 74, 207 }, { 76, 207 }, { 78, 208 }, { 80, 208 }, { 305, 305 }, { 300, 299 }, { 298, 297 }, { 302, 301 }, { 304, 303 }, { 309, 309 }, { 337, 335, 336, 338, 339, 340, 341, 342, 325, 326 }, { 310, 310 }, { 364, 343, 343 },
			{ 364, 344, 344 }, { 345, 345, 345 }, { 346, 347, 347 }, { 348, 348, 348 }, { 357, 358, 361, 361, 361, 361 }, { 357, 358, 358, 361, 361, 361 }, { 360, 359, 360, 360, 360, 360 }, { 337, 362, 362, 362, 362, 362 }, { 217 }, { 374 }, { 218 }, { 376 }, { 219 }, { 378 }, { 205, 293 }, { 380 }, { 206, 294 }, { 382 },
			{ 207, 295 }, { 384 }, { 208, 296 }, { 386 }, { 285 }, { 284 }, { 388, 389 }, { 389, 388 }, { 289 }, { 288 }, { 392, 393 }, { 393, 392 }, { 287 }, { 286 }, { 396, 397 }, { 397, 396 }, { 291 }, { 290 }, { 400, 401 }, { 401, 400 }, { 306 }, { 404 }, { 213, 307 }, { 220, 308 }, { 406, 407 }, { 221 }, { 409 },
			{ 222 }, { 411 }, { 223 }, { 413 }, { -1 }, { 415 }, { 225, 311 }, { 417 }, { 262 }, { 419 }, { 261 }, { 421 }, { 260 }, { 423 }, { 14 }, { 425 }, { 227, 229 }, { 427 }, { 230 }, { 429 }, { 313 }, { 312 }, { 431, 432 },
			{ 70, 99 }, { 72, 99 }, { 72, 101 }, { 70, 103 }, { 314, 314 }, { 315, 315 }, { 438, 438, 438, 438, 439 }, { 455, 450 }, { 56, 299 }, { 54, 300 }, { 233 }, { 444 }, { 234 }, { 446 }, { 316 }, { 317, 318, 319, 320, 321 }, { 322 }, { 323 }, { 324 } };

	/**
	 * Only its row count is used here: initLabelTexts sizes labelTexts to match it.
	 */
	public static int[][] labelTable = new int[][] { { -1, 100, 10, 16776960, 16711680 }, { 23, 100, 10, 16776960, 16711680 }, { -1, 270, 270, 297644, 16711680, 100 }, { -1, 270, 300, 297644, 16711680, 100 }, { -1, 270, 300, 16711680, 0, 100, 100 }, { -1, 270, 300, 8229516, 0 }, { -1, 270, 300, 3883590, -1 } };

	public static String[][] labelTexts;

	/**
	 * Only indices below 37 are ever loaded. loadImage ignores image indices at or above this
	 * length.
	 */
	public static Image[] images = new Image[37];

	/**
	 * Per-image reference counts. loadImage creates an image on its first count and releaseImage
	 * clears it when the count returns to 0.
	 */
	public static int[] imageRefCounts = new int[460];

	/**
	 * Cache of raw resource payloads filled by loadDataBlock. Music playback reads its MIDI bytes
	 * from here.
	 */
	public static byte[][] dataBlocks = new byte[53][];

	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	static {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	}

	/**
	 * playMusic does nothing while this is false. It is not part of the saved settings.
	 */
	public static boolean soundEnabled;

	/**
	 * 0 selects volume level 5, and any other value level 45, in startPlayer. It is persisted as
	 * the second save byte.
	 */
	public static byte soundVolume;

	public static boolean vibrationEnabled;

	/**
	 * Three scores kept in descending order by recordScore and persisted as three big-endian ints.
	 */
	public static int[] highScoreTable = new int[3];

	/**
	 * A previous view can still be held in the static GameView.instance when the MIDlet class is
	 * constructed again. Its thread is stopped and it is dropped, so startApp builds a fresh one.
	 */
	public PenguinReloaded() {
		super();
		if (GameView.instance != null) {
			GameView.instance.stopThread();
			Display.getDisplay(this).setCurrent(null);
			GameView.instance = null;
		}
	}

	/**
	 * On the first start, a view is created, shown and its thread started. After a pause, the
	 * existing view is shown again and resumed, so no second thread is started.
	 */
	public final void startApp() {
		if (GameView.instance == null) {
			exiting = false;
			GameView.instance = new GameView(this);
			Display.getDisplay(this).setCurrent(GameView.instance);
			GameView.instance.startThread();
		} else {
			Display.getDisplay(this).setCurrent(GameView.instance);
			GameView.instance.resume();
		}
	}

	/**
	 * The view is paused before the platform is told the MIDlet has paused.
	 */
	public final void pauseApp() {
		if (GameView.instance != null) {
			GameView.instance.pause();
		}
		notifyPaused();
	}

	/**
	 * The thread is stopped before the display is cleared and the MIDlet destroyed. The exiting
	 * flag stops re-entry if exit is requested twice.
	 */
	public final void exitGame() {
		if (!exiting) {
			exiting = true;
			GameView.instance.stopThread();
			Display.getDisplay(this).setCurrent(null);
			notifyDestroyed();
		}
	}

	public final void destroyApp(boolean uc) {
	}

	/**
	 * Sets the colour used for outlines and shadows in drawText. It has no effect on fills.
	 */
	public static void setBackground(int r, int g, int b) {
		bgRed = r;
		bgGreen = g;
		bgBlue = b;
	}

	/**
	 * Loops because InputStream.read may return fewer bytes than asked for. It stops once len
	 * bytes have arrived or a read returns 0 or less. An IOException ends it silently, leaving the
	 * rest of the buffer as it was.
	 */
	public static void readFully(InputStream s, byte[] b, int off, int len) {
		try {
			int n = 0;
			int count;
			do {
				count = s.read(b, off + n, len - n);
				n += count;
			} while (n < len && count > 0);
			return;
		} catch (IOException e) {
			return;
		}
	}

	/**
	 * Opens the resource named "/" plus the index, for example "/7", reads the big-endian 4-byte
	 * size header and resets readOffset. Header bytes 00 00 01 00 give 256. The stream stays open
	 * in dataStream until closeStream.
	 */
	public static int loadResource(int index) {
		dataStream = new DataInputStream(GameView.instance.getClass().getResourceAsStream("/" + index));
		byte[] sb = new byte[4];
		readFully(dataStream, sb, 0, 4);
		dataSize = readInt(sb, 0);
		readOffset = 0;
		return dataSize;
	}

	/**
	 * Close errors are ignored. The field is nulled either way, so a second call does nothing.
	 */
	public static void closeStream() {
		if (dataStream != null) {
			try {
				dataStream.close();
			} catch (Exception e) {
			}
			dataStream = null;
		}
	}

	/**
	 * readOffset advances by one whether or not the byte actually arrived.
	 */
	public static byte readByte() {
		readFully(dataStream, readBuffer, 0, 1);
		readOffset += 1;
		return readBuffer[0];
	}

	/**
	 * Big-endian and signed: bytes FF FE give -2. Two bytes are counted in readOffset.
	 */
	public static short readShort() {
		readFully(dataStream, readBuffer, 0, 2);
		readOffset += 2;
		return readShortAt(readBuffer, 0);
	}

	/**
	 * Reads into the caller's buffer and counts len toward readOffset.
	 */
	public static void readBytes(byte[] b, int off, int len) {
		readFully(dataStream, b, off, len);
		readOffset += len;
	}

	// What follows the handlers of the game-wide script: skipped to the end of the block
	public static void readScriptExtras() {
		// Reads and drops the remaining payload. With dataSize 100 and readOffset 60, 40 bytes are
		// consumed.
		readBytes(new byte[dataSize - readOffset], 0, dataSize - readOffset);
	}

	/**
	 * A short count followed by one byte per element, where any non-zero byte is true. Unlike the
	 * other readers, a count of 0 gives an empty array, not null.
	 */
	public static boolean[] readBooleanArray() {
		boolean[] ba = new boolean[readShort()];
		for (int i = 0; i < ba.length; i++) {
			ba[i] = readByte() != 0;
		}
		return ba;
	}

	/**
	 * A short length followed by that many big-endian shorts. A length of 0 returns null rather
	 * than an empty array, so callers must test for null.
	 */
	public static short[] readShortArray() {
		int len = readShort();
		if (len == 0) {
			return null;
		}
		short[] sa = new short[len];
		for (int i = 0; i < sa.length; i++) {
			sa[i] = readShort();
		}
		return sa;
	}

	/**
	 * Each nesting level is a short count followed by that many lower-level arrays. A count of 0
	 * at any level yields null at that level.
	 */
	public static short[][] readShortArray2() {
		int len = readShort();
		if (len == 0) {
			return null;
		}
		short[][] ssa = new short[len][];
		for (int i = 0; i < ssa.length; i++) {
			ssa[i] = readShortArray();
		}
		return ssa;
	}

	public static short[][][] readShortArray3() {
		int len = readShort();
		if (len == 0) {
			return null;
		}
		short[][][] ssa = new short[len][][];
		for (int i = 0; i < ssa.length; i++) {
			ssa[i] = readShortArray2();
		}
		return ssa;
	}

	/**
	 * Same length-prefixed layout, with one byte per element. A length of 0 gives null.
	 */
	public static byte[] readByteArray() {
		int len = readShort();
		if (len == 0) {
			return null;
		}
		byte[] ba = new byte[len];
		for (int i = 0; i < ba.length; i++) {
			ba[i] = readByte();
		}
		return ba;
	}

	/**
	 * For example, the bytes 00 02, then 00 01 07, then 00 00, decode to {{7}, null}.
	 */
	public static byte[][] readByteArray2() {
		int len = readShort();
		if (len == 0) {
			return null;
		}
		byte[][] bba = new byte[len][];
		for (int i = 0; i < bba.length; i++) {
			bba[i] = readByteArray();
		}
		return bba;
	}

	public static byte[][][] readByteArray3() {
		int len = readShort();
		if (len == 0) {
			return null;
		}
		byte[][][] bba = new byte[len][][];
		for (int i = 0; i < bba.length; i++) {
			bba[i] = readByteArray2();
		}
		return bba;
	}

	public static byte[][][][] readByteArray4() {
		int len = readShort();
		if (len == 0) {
			return null;
		}
		byte[][][][] bba = new byte[len][][][];
		for (int i = 0; i < bba.length; i++) {
			bba[i] = readByteArray3();
		}
		return bba;
	}

	/**
	 * Five levels, built by the same rule one level at a time, with null for any zero count.
	 */
	public static byte[][][][][] readByteArray5() {
		int len = readShort();
		if (len == 0) {
			return null;
		}
		byte[][][][][] bba = new byte[len][][][][];
		for (int i = 0; i < bba.length; i++) {
			bba[i] = readByteArray4();
		}
		return bba;
	}

	/**
	 * Opens the existing GameTest store without creating it and reads record 1. The store is
	 * closed before parsing. A missing store, any store error, or a record shorter than saveSize()
	 * resets the scores and unlocked level and returns false. Language, volume and vibration then
	 * keep their current values.
	 */
	public static boolean loadSave() {
		boolean err = false;
		try {
			recordStore = RecordStore.openRecordStore("GameTest", false);
			byte[] record = recordStore.getRecord(1);
			recordStore.closeRecordStore();
			recordStore = null;
			if (record.length >= saveSize()) {
				loadSettings(record);
			} else {
				err = true;
			}
		} catch (RecordStoreException e) {
			closeSave();
			err = true;
		}
		if (err) {
			resetSettings();
		}
		return !err;
	}

	/**
	 * The whole store is deleted first, so the reopened store is normally empty and addRecord
	 * creates id 1, the id loadSave reads. The setRecord branch covers a store that still has
	 * records. A full store sets GameView's error flag and the localized low-memory message. Any
	 * other store error just returns false.
	 */
	public static boolean saveGame() {
		deleteSave();
		byte[] sb = new byte[saveSize()];
		saveSettings(sb);
		try {
			recordStore = RecordStore.openRecordStore("GameTest", true);
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(sb, 0, sb.length);
			} else {
				recordStore.setRecord(1, sb, 0, sb.length);
			}
			recordStore.closeRecordStore();
			recordStore = null;
			return true;
		} catch (RecordStoreFullException e) {
			closeSave();
			GameView.errorShown = true;
			GameView.errorMessage = localize(lowMemoryMessages);
			return false;
		} catch (RecordStoreException e) {
			closeSave();
			return false;
		}
	}

	/**
	 * Closes a store left open by a failed operation, ignoring close errors, so later opens start
	 * clean.
	 */
	private static void closeSave() {
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (RecordStoreException e) {
		}
		recordStore = null;
	}

	/**
	 * Returns false when the store is missing or cannot be deleted.
	 */
	public static boolean deleteSave() {
		try {
			RecordStore.deleteRecordStore("GameTest");
			return true;
		} catch (RecordStoreException e) {
			return false;
		}
	}

	/**
	 * Masking clears the top four bits, so the result always lies from 0 to 268435455 and a
	 * remainder taken from it is never negative.
	 */
	public static int nextRandom() {
		return random.nextInt() & 0x0fffffff;
	}

	/**
	 * An id outside allStringTables yields the empty string instead of throwing.
	 */
	public static String getString(int id) {
		String text = "";
		if (id >= 0 && id < allStringTables.length) {
			text = localize(allStringTables[id]);
		}
		return text;
	}

	/**
	 * No bounds check: languageIndex must be 0 to 4, because each table has exactly five entries.
	 */
	public static String localize(String[] strings) {
		return strings[languageIndex];
	}

	public static int stringWidth(Font f, String s) {
		return f.stringWidth(s);
	}

	public static int fontHeight(Font f) {
		return f.getHeight();
	}

	/**
	 * Style bit 1 draws an outline in the background colour, and with bit 2 also set it draws four
	 * copies one pixel left, up, right and down, forming a ring. Bit 1 alone gives a single copy
	 * offset up-left. Bit 2 without bit 1 has no effect. Anchor 0 places text by its top-left
	 * corner.
	 */
	public static void drawText(Graphics g, String s, int x, int y, int r, int green, int b, int style) {
		boolean outlined = (style & 0x1) != 0;
		boolean shadowed = (style & 0x2) != 0;
		if (outlined) {
			setColorRgb(g, bgRed, bgGreen, bgBlue);
			if (shadowed) {
				g.drawString(s, x - 1, y, 0);
				g.drawString(s, x, y - 1, 0);
				g.drawString(s, x + 1, y, 0);
				g.drawString(s, x, y + 1, 0);
			} else {
				g.drawString(s, x - 1, y - 1, 0);
			}
		}
		setColorRgb(g, r, green, b);
		g.drawString(s, x, y, 0);
	}

	// The lowest byte of the packed color is used as the first channel.
	public static void drawTextColor(Graphics g, String s, int x, int y, int color, int style) {
		// For example, 0x00FF8040 gives r=0x40, g=0x80, b=0xFF. This is the reverse of
		// Graphics.setColor(int), which reads 0x00RRGGBB.
		drawText(g, s, x, y, color & 0xff, (color & 0xff00) >> 8, (color & 0xff0000) >> 16, style);
	}

	/**
	 * The width comes from the Graphics object's current font, which must be set first. A 40 px
	 * string at x=120 starts at 100.
	 */
	public static void drawTextCentered(Graphics g, String s, int x, int y, int r, int green, int b, int style) {
		int x2 = x - (stringWidth(g.getFont(), s) >> 1);
		drawText(g, s, x2, y, r, green, b, style);
	}

	public static void drawTextCenteredColor(Graphics g, String s, int x, int y, int color, int style) {
		// Unpacks the colour the same way as drawTextColor: lowest byte first.
		drawTextCentered(g, s, x, y, color & 0xff, (color & 0xff00) >> 8, (color & 0xff0000) >> 16, style);
	}

	public static void setColor(Graphics g, int color) {
		g.setColor(color);
	}

	public static void setColorRgb(Graphics g, int r, int green, int b) {
		g.setColor(r, green, b);
	}

	public static void fillRectangle(Graphics g, int x, int y, int width, int height) {
		g.fillRect(x, y, width, height);
	}

	/**
	 * Indices of 53 and above are replaced by their spriteTable image, so loadImage(53) counts
	 * image 12. Only indices below 37 are counted. The first reference loads "/" plus the index,
	 * and a failed load leaves the slot null. While GameView's loading screen is active, each call
	 * asks for a repaint so progress shows.
	 */
	public static void loadImage(int index) {
		if (index < 0) {
			return;
		}
		if (index >= 53) {
			index = spriteTable[index - 53][0];
		}
		if (index < images.length) {
			imageRefCounts[index] += 1;
			if (imageRefCounts[index] == 1) {
				try {
					images[index] = Image.createImage("/" + index);
				} catch (IOException e) {
				}
			}
		}
		if (GameView.loadingActive) {
			GameView.requestRepaint();
		}
	}

	/**
	 * Must be paired with loadImage for the same index, sprite or image. The count never goes
	 * below 0, and the image is dropped whenever it reaches 0.
	 */
	public static void releaseImage(int index) {
		if (index < 0) {
			return;
		}
		if (index >= 53) {
			index = spriteTable[index - 53][0];
		}
		if (imageRefCounts[index] > 0) {
			imageRefCounts[index] -= 1;
		}
		if (imageRefCounts[index] == 0) {
			images[index] = null;
		}
	}

	/**
	 * Drops every cached image and zeroes the counts for those 37 slots, regardless of outstanding
	 * references.
	 */
	public static void releaseAllImages() {
		int i = 0;
		int count = images.length;
		while (i < count) {
			images[i] = null;
			imageRefCounts[i] = 0;
			i++;
		}
	}

	/**
	 * For sprite rows, the optional offsets are subtracted first, and a size of -1 takes the full
	 * image size. The region is then drawn through drawSpriteWithFlags. A plain image index below
	 * 53 draws the whole image at x,y. The image must already be loaded.
	 */
	public static void drawSprite(Graphics g, int index, int x, int y) {
		if (index < 0) {
			return;
		}
		if (index >= 53) {
			int tr = index - 53;
			index = spriteTable[tr][0];
			short tx = spriteTable[tr][1];
			short ty = spriteTable[tr][2];
			int tw = spriteTable[tr][3];
			int th = spriteTable[tr][4];
			short tf = spriteTable[tr][5];
			if (spriteTable[tr].length >= 7) {
				x -= spriteTable[tr][6];
			}
			if (spriteTable[tr].length >= 8) {
				y -= spriteTable[tr][7];
			}
			if (tw == -1) {
				tw = spriteWidth(index);
			}
			if (th == -1) {
				th = spriteHeight(index);
			}
			drawSpriteWithFlags(g, index, x, y, tx, ty, tw, th, tf);
		} else {
			g.drawImage(images[index], x, y, 0);
		}
	}

	/**
	 * Returns the row width for sprites and the image width otherwise. Negative indices give 0. An
	 * unloaded image would make getWidth fail on null.
	 */
	public static int spriteWidth(int index) {
		if (index < 0) {
			return 0;
		}
		if (index >= 53) {
			int tr = index - 53;
			index = spriteTable[tr][0];
			int width = spriteTable[tr][3];
			if (width != -1) {
				return width;
			}
		}
		return images[index].getWidth();
	}

	/**
	 * Same rule as spriteWidth, using the row height or the image height.
	 */
	public static int spriteHeight(int index) {
		if (index < 0) {
			return 0;
		}
		if (index >= 53) {
			int tr = index - 53;
			index = spriteTable[tr][0];
			int height = spriteTable[tr][4];
			if (height != -1) {
				return height;
			}
		}
		return images[index].getHeight();
	}

	/**
	 * Each edge of the requested rectangle replaces the matching edge of the current clip only if
	 * it lies inside that clip. With clip (0,0,100,100) and rect (90,10,20,5), the new clip is
	 * (90,10,10,5). An empty result sets a 1x1 clip at x,y and returns false. Callers must save
	 * and restore the previous clip.
	 */
	public static boolean clipToRect(Graphics g, int x, int y, int width, int height) {
		int x2 = x + width;
		int y2 = y + height;
		int oriClipX = g.getClipX();
		int oriClipY = g.getClipY();
		int oriClipRight = oriClipX + g.getClipWidth();
		int oriClipBottom = oriClipY + g.getClipHeight();
		int clipX = oriClipX;
		int clipY = oriClipY;
		int clipRight = oriClipRight;
		int clipBottom = oriClipBottom;
		if (x >= oriClipX && x < oriClipRight) {
			clipX = x;
		}
		if (x2 >= oriClipX && x2 < oriClipRight) {
			clipRight = x2;
		}
		if (y >= oriClipY && y < oriClipBottom) {
			clipY = y;
		}
		if (y2 >= oriClipY && y2 < oriClipBottom) {
			clipBottom = y2;
		}
		width = clipRight - clipX;
		height = clipBottom - clipY;
		if (width <= 0 || height <= 0) {
			g.setClip(x, y, 1, 1);
			return false;
		}
		g.setClip(clipX, clipY, width, height);
		return true;
	}

	/**
	 * Returns early when the target rectangle lies wholly outside the clip. Flag 1 wins over flag
	 * 2. Unmirrored regions are drawn by clipping to the target rectangle and offsetting the whole
	 * image by (-sx,-sy), so only the region shows. The caller's clip is then restored.
	 */
	public static void drawSpriteWithFlags(Graphics g, int index, int x, int y, int sx, int sy, int sw, int sh, int flags) {
		if (index >= 53) {
			index = spriteTable[index - 53][0];
		}
		if (x <= g.getClipX() - sw || y <= g.getClipY() - sh || x >= g.getClipX() + g.getClipWidth() || y >= g.getClipY() + g.getClipHeight()) {
			return;
		}
		if ((flags & 0x1) != 0) {
			drawSpriteMirrorX(g, index, x, y, sx, sy, sw, sh);
			return;
		}
		if ((flags & 0x2) != 0) {
			drawSpriteMirrorY(g, index, x, y, sx, sy, sw, sh);
			return;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		clipToRect(g, x, y, sw, sh);
		g.drawImage(images[index], x - sx, y - sy, 0);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	// Draws the sprite region mirrored horizontally, one pixel column at a time.
	public static void drawSpriteMirrorX(Graphics g, int index, int x, int y, int sx, int sy, int sw, int sh) {
		if (index >= 53) {
			index = spriteTable[index - 53][0];
		}
		int i = 0;
		while (i < sw) {
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			// Each column needs its own 1-pixel clip, so a sprite w pixels wide costs w drawImage
			// calls.
			clipToRect(g, x + i, y, 1, sh);
			if (x + i >= clipX && x + i < clipX + clipWidth) {
				// Source column sx+sw-1-i must land on x+i, so the image origin moves to x+i minus
				// that column. With sx=10, sw=4 and i=0, column 13 lands at x and the image is
				// drawn at x-13.
				int x2 = x + i - (sx + sw - 1 - i);
				int y2 = y - sy;
				g.drawImage(images[index], x2, y2, 0);
			}
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			i++;
		}
	}

	// Draws the sprite region mirrored vertically, one pixel row at a time.
	public static void drawSpriteMirrorY(Graphics g, int index, int x, int y, int sx, int sy, int sw, int sh) {
		if (index >= 53) {
			index = spriteTable[index - 53][0];
		}
		int i = 0;
		while (i < sh) {
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			clipToRect(g, x, y + i, sw, 1);
			if (y + i >= clipY && y + i < clipY + clipHeight) {
				int x2 = x - sx;
				// Row i of the target takes source row sy+sh-1-i, by the same arithmetic as the
				// horizontal mirror applied to y.
				int y2 = y + i - (sy + sh - 1 - i);
				g.drawImage(images[index], x2, y2, 0);
			}
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			i++;
		}
	}

	/**
	 * Returns at once if the block is cached. Otherwise it reads the whole payload after the size
	 * header and closes the stream. Because it uses the shared dataStream, it must not run while
	 * another resource is being parsed.
	 */
	public static void loadDataBlock(int index) {
		if (dataBlocks[index] != null) {
			return;
		}
		int size = loadResource(index);
		byte[] b = new byte[size];
		readBytes(b, 0, size);
		closeStream();
		dataBlocks[index] = b;
	}

	/**
	 * Drops the cached bytes. A later loadDataBlock rereads them from the resource.
	 */
	public static void unloadDataBlock(int index) {
		dataBlocks[index] = null;
	}

	/**
	 * Clears the track and loop flags before releasing the player. stop, deallocate and close are
	 * tried in order, and any exception is ignored so the player reference is still cleared.
	 */
	public static void stopMusic() {
		GameView.musicTrack = -1;
		GameView.loopMusic = false;
		if (GameView.musicPlayer != null) {
			try {
				GameView.musicPlayer.stop();
				GameView.musicPlayer.deallocate();
				GameView.musicPlayer.close();
			} catch (Exception e) {
			}
		}
		GameView.musicPlayer = null;
	}

	/**
	 * Must be called regularly. A pending track starts only once more than 500 ms have passed
	 * since its request: asked at 1000, nothing happens at 1400, and it starts at 1501.
	 */
	public static void updateMusic() {
		if (musicPending && System.currentTimeMillis() - musicStartTime > 500L) {
			musicPending = false;
			startPlayer(musicTrack, musicLooping);
		}
	}

	/**
	 * While sound is enabled, the request is recorded and any current player is stopped. Playback
	 * starts later in updateMusic, and a newer request made within 500 ms replaces the older one
	 * and restarts the delay.
	 */
	public static void playMusic(int id, boolean looping) {
		if (soundEnabled) {
			if (deferMusic()) {
				musicTrack = id;
				musicLooping = looping;
				musicStartTime = System.currentTimeMillis();
				musicPending = true;
				if (GameView.musicPlayer != null) {
					stopMusic();
				}
				return;
			}
			startPlayer(id, looping);
		}
	}

	// When true, playback is deferred and started later by updateMusic().
	private static boolean deferMusic() {
		return true;
	}

	/**
	 * The MIDI bytes must already be cached by loadDataBlock for this id. GameView.instance is
	 * registered as the player listener. Creation errors are swallowed and playback is then not
	 * started.
	 */
	private static void startPlayer(int id, boolean looping) {
		VolumeControl vc;
		byte[] data = dataBlocks[id];
		try {
			GameView.musicPlayer = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
			// A player that arrives already prefetched is deallocated, so the state switch below
			// prefetches it again.
			if (GameView.musicPlayer.getState() == Player.PREFETCHED) {
				GameView.musicPlayer.deallocate();
			}
			GameView.musicPlayer.addPlayerListener(GameView.instance);
		} catch (Exception e) {
		}
		GameView.musicTrack = id;
		GameView.loopMusic = GameView.resumeLoops = looping;
		try {
			switch (GameView.musicPlayer.getState()) {
				// There is no break here: an unrealized player is realized and then falls through
				// to prefetch. A started or closed player returns without any volume change or
				// start.
				case Player.UNREALIZED:
					GameView.musicPlayer.realize();
				case Player.REALIZED:
					GameView.musicPlayer.prefetch();
					break;
				case Player.PREFETCHED:
					break;
				default:
					return;
			}
			vc = (VolumeControl) GameView.musicPlayer.getControl("VolumeControl");
			// VolumeControl levels run from 0 to 100, so the quiet setting is 5 and the normal one
			// 45.
			vc.setLevel(soundVolume == 0 ? 5 : 45);
			GameView.musicPlayer.start();
		} catch (Exception e) {
		}
	}

	/**
	 * Any running vibration is cancelled before the new duration in milliseconds starts. Platform
	 * errors are ignored.
	 */
	public static void vibrate(int duration) {
		stopVibration();
		try {
			Display.getDisplay(GameView.owner).vibrate(duration);
		} catch (Exception e) {
		}
	}

	/**
	 * A duration of 0 stops vibration on the display of the owning MIDlet.
	 */
	public static void stopVibration() {
		try {
			Display.getDisplay(GameView.owner).vibrate(0);
		} catch (Exception e) {
		}
	}

	public static void setHighlightColor(int r, int green, int b) {
		highlightRed = r;
		highlightGreen = green;
		highlightBlue = b;
	}

	public static void setShadowColor(int r, int green, int b) {
		shadowRed = r;
		shadowGreen = green;
		shadowBlue = b;
	}

	/**
	 * The arrow size is raised to at least 3 because arrows draw an inner highlight of size minus
	 * 2, which then still has one line.
	 */
	public static void setItemSpacing(int arrowPadding, int arrowSize) {
		itemSpacing = arrowPadding;
		PenguinReloaded.arrowSize = (arrowSize < 3 ? 3 : arrowSize);
	}

	public static void setSelectedColor(int r, int green, int b) {
		selectedRed = r;
		selectedGreen = green;
		selectedBlue = b;
	}

	public static void setHoveredColor(int r, int green, int b) {
		hoveredRed = r;
		hoveredGreen = green;
		hoveredBlue = b;
	}

	public static void setLineSpacing(int lineSpacing) {
		PenguinReloaded.lineSpacing = lineSpacing;
	}

	/**
	 * Returns a copy with doubled capacity, for example 8 slots to 16, and nulls the old array's
	 * entries.
	 */
	public static String[] growArray(String[] array) {
		int l = array.length;
		String[] array2 = new String[l << 1];
		for (int i = 0; i < l; i++) {
			array2[i] = array[i];
			array[i] = null;
		}
		return array2;
	}

	/**
	 * Returns the same array when it is already no longer than size. Otherwise it copies the first
	 * size entries and nulls them in the original.
	 */
	public static String[] trimArray(String[] array, int size) {
		if (size >= array.length) {
			return array;
		}
		String[] array2 = new String[size];
		for (int i = 0; i < size; i++) {
			array2[i] = array[i];
			array[i] = null;
		}
		return array2;
	}

	/**
	 * Grows at most once, so index may be at most twice the current length. Sequential appends
	 * from wrapText always pass index equal to the length.
	 */
	public static String[] addString(String[] array, String s, int index) {
		if (index >= array.length) {
			array = growArray(array);
			System.gc();
		}
		array[index] = s;
		return array;
	}

	// Splits text into lines that fit the width; '=' forces a line break.
	public static String[] wrapText(String text, int width, Font font) {
		int spaceWidth;
		boolean eow;
		char c;
		String[] sa = new String[8];
		int sap = 0;
		StringBuffer sb = new StringBuffer();
		StringBuffer line = new StringBuffer();
		// The space width is counted even before the first word of a line, so a word must fit in
		// width minus one space.
		spaceWidth = (compactText ? 0 : stringWidth(font, " "));
		for (int i = 0; i < text.length(); i++) {
			eow = (i == text.length() - 1);
			// Non-separator characters build the current word. A space, an '=' or the last
			// character flushes it.
			if ((c = text.charAt(i)) != ' ' && c != '=' && !eow) {
				sb.append(c);
			} else {
				if (c != '=' && c != ' ' && eow) {
					sb.append(c);
				}
				String sbs = sb.toString();
				int sbsWidth = stringWidth(font, sbs);
				// If the word would reach the width, the current line is emitted and the word
				// starts a new one. A single word wider than the width still gets a line of its
				// own. With 5 px per character and space and a width of 30, "Ab cd=ef" wraps to
				// "Ab cd" and "ef".
				if (stringWidth(font, line.toString()) + spaceWidth + sbsWidth >= width) {
					if (line.length() > 0) {
						sa = addString(sa, line.toString(), sap++);
						System.gc();
						line.delete(0, line.length());
					}
				} else {
					if (!compactText && line.length() > 0) {
						line.append(' ');
					}
				}
				line.append(sbs);
				// The word is placed first, then the line is closed, so "x=y" yields "x" and "y".
				if (c == '=') {
					sa = addString(sa, line.toString(), sap++);
					System.gc();
					line.delete(0, line.length());
				}
				sb.delete(0, sb.length());
			}
		}
		// Emits whatever remains after the last separator.
		if (line.length() > 0) {
			sa = addString(sa, line.toString(), sap++);
			System.gc();
			line.delete(0, line.length());
		}
		String[] sa2 = trimArray(sa, sap);
		System.gc();
		return sa2;
	}

	/**
	 * Only the first '$' is replaced, so "Room $ destroyed!" with "3" becomes "Room 3 destroyed!".
	 * Text without '$' is returned unchanged.
	 */
	public static String replaceDollar(String text, String s) {
		boolean replaced = false;
		char[] c = text.toCharArray();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < c.length; i++) {
			if (replaced || c[i] != '$') {
				sb.append(c[i]);
			} else {
				replaced = true;
				sb.append(s);
			}
		}
		return sb.toString();
	}

	public static String replaceDollarInt(String text, int i) {
		return replaceDollar(text, "" + i);
	}

	/**
	 * Line height is the font height plus the configured spacing. It is used for scrolling and row
	 * positions.
	 */
	public static int menuLineHeight() {
		return fontHeight(menuFont) + lineSpacing;
	}

	/**
	 * Same as initMenuFull, with scroll arrows inside the right edge.
	 */
	public static void initMenu(String[] items, int x, int y, int w, int h, int flags, Font font, int r, int green, int b, int style, boolean compensate) {
		initMenuFull(items, x, y, w, h, flags, font, r, green, b, style, compensate, false);
	}

	/**
	 * With compensate set, GameView's menu height is subtracted from h. Flag 2 starts the rows
	 * half the spare height down, clamped at 0, using font height only. menuScrollMin is the
	 * scroll at which the last row reaches the bottom: 10 rows of 15 px in 90 px gives -150 + 90 =
	 * -60. When the rows fit, it is positive.
	 */
	public static void initMenuFull(String[] items, int x, int y, int w, int h, int flags, Font font, int r, int green, int b, int style, boolean compensate, boolean right) {
		if (compensate) {
			h -= GameView.getMenuHeight();
		}
		menuItems = items;
		menuX = x;
		menuY = y;
		menuWidth = w;
		menuHeight = h;
		menuFlags = flags;
		menuFont = font;
		menuRed = r;
		menuGreen = green;
		menuBlue = b;
		menuStyle = style;
		PenguinReloaded.arrowsRightSide = right;
		menuScroll = ((menuFlags & 0x2) != 0 ? (menuHeight - fontHeight(menuFont) * menuItems.length) >> 1 : 0);
		if (menuScroll < 0) {
			menuScroll = 0;
		}
		menuScrollMin = -menuItems.length * menuLineHeight() + menuHeight;
	}

	/**
	 * Drops the item and font references. Position and style fields stay set.
	 */
	public static void clearMenu() {
		menuItems = null;
		menuFont = null;
	}

	/**
	 * Only menus with flag 4 scroll. Input bit 1 moves content down one line toward 0, and bit 2
	 * moves it up toward menuScrollMin, clamped at both ends. The blink timer advances either way.
	 */
	public static void scrollMenu(int input, int t) {
		int step = menuLineHeight();
		if ((menuFlags & 0x4) != 0) {
			if ((input & 1) != 0 && menuScroll < 0) {
				menuScroll += step;
				if (menuScroll > 0) {
					menuScroll = 0;
				}
			} else if ((input & 2) != 0 && menuScroll > menuScrollMin) {
				menuScroll -= step;
				if (menuScroll < menuScrollMin) {
					menuScroll = menuScrollMin;
				}
			}
		}
		updateBlink(t);
	}

	/**
	 * Draws a filled triangle from s lines with its tip at (dx,dy). Direction 0 points up, 1 down,
	 * 2 left and 3 right, each line one pixel longer on each side.
	 */
	public static void drawArrows(Graphics g, int dx, int dy, int s, int dir) {
		for (int i = 0; i < s; i++) {
			switch (dir) {
				case 0:
					g.drawLine(dx - i, dy + i, dx + i, dy + i);
					break;
				case 1:
					g.drawLine(dx - i, dy - i, dx + i, dy - i);
					break;
				case 2:
					g.drawLine(dx + i, dy - i, dx + i, dy + i);
					break;
				case 3:
					g.drawLine(dx - i, dy - i, dx - i, dy + i);
					break;
			}
		}
	}

	/**
	 * t is elapsed milliseconds. With t=60 per frame, the ninth frame reaches 540, flips the phase
	 * and restarts from 0, so the remainder is dropped.
	 */
	public static void updateBlink(int t) {
		blinkTimer += t;
		if (blinkTimer >= 500) {
			blinkTimer = 0;
			blinkPhase = !blinkPhase;
		}
	}

	public static int listLineHeight() {
		return fontHeight(listFont) + lineSpacing;
	}

	/**
	 * Icons are preloaded before use, and clearList releases them. Flag 2 makes a
	 * one-item-at-a-time list navigated left and right. Otherwise rows are stacked vertically and,
	 * when they fit, centred: a 100 px list with 3 items of 20 px starts at scroll 20. Flag 1
	 * centres text horizontally and flag 4 wraps the cursor.
	 */
	public static void initList(String[] items, short[] icons, short[] hIcons, boolean[] disabled, short cursorBitmap, boolean skip, int x, int y, int w, int h, int flags, Font font, int r, int green, int b,
			int style, boolean compensate) {
		if (compensate) {
			h -= GameView.getMenuHeight();
		}
		cursorIcon = cursorBitmap;
		listDisabled = disabled;
		skipDisabled = skip;
		if ((PenguinReloaded.listIcons = icons) != null) {
			for (int i = 0; i < listIcons.length; i++) {
				GameView.preload(listIcons[i]);
			}
		}
		if ((PenguinReloaded.listHighlightIcons = hIcons) != null) {
			for (int i = 0; i < listHighlightIcons.length; i++) {
				GameView.preload(listHighlightIcons[i]);
			}
		}
		if (cursorBitmap >= 0) {
			GameView.preload(cursorIcon);
		}
		listItems = items;
		listX = x;
		listY = y;
		listWidth = w;
		listHeight = h;
		listFlags = flags;
		listFont = font;
		listRed = r;
		listGreen = green;
		listBlue = b;
		listStyle = style;
		listCursor = 0;
		// The cursor starts at the first non-null item. At least one item must be non-null, or
		// this runs past the end of the array.
		while (listItems[listCursor] == null) {
			listCursor++;
		}
		// Only non-null items take a row, so the centring counts them alone.
		if ((listFlags & 0x2) == 0) {
			int itemsNotNull = 0;
			for (int i = 0; i < items.length; i++) {
				if (items[i] != null) {
					itemsNotNull += 1;
				}
			}
			int lineHeight = listLineHeight();
			listScroll = (listHeight - lineHeight * itemsNotNull) >> 1;
			if (listScroll < 0) {
				listScroll = 0;
			}
		}
		listHoverIndex = -1;
	}

	/**
	 * Balances every preload done by initList, including the cursor icon when it is not negative,
	 * before dropping the list references.
	 */
	public static void clearList() {
		if (listIcons != null) {
			for (int i = 0; i < listIcons.length; i++) {
				GameView.release(listIcons[i]);
			}
		}
		if (listHighlightIcons != null) {
			for (int i = 0; i < listHighlightIcons.length; i++) {
				GameView.release(listHighlightIcons[i]);
			}
		}
		if (cursorIcon >= 0) {
			GameView.release(cursorIcon);
		}
		listHighlightIcons = listIcons = null;
		listDisabled = null;
		listItems = null;
		listFont = null;
	}

	/**
	 * In vertical mode, it computes where the cursor row sits without scroll. If that row would
	 * reach the last visible line slot, listScroll is set to pull it back. With listY 20, height
	 * 100, lines of 20 and cursor 6, the row is at 140 and the scroll becomes 20+100-20-140-1 =
	 * -41.
	 */
	public static void setListCursor(int cursor) {
		int y = PenguinReloaded.listY + topOffset;
		if ((listFlags & 0x2) == 0) {
			int lineHeight = listLineHeight();
			int y2 = y;
			for (int i = 0; i < cursor; i++) {
				if (listItems[i] != null) {
					y2 += lineHeight;
				}
			}
			if (y2 < y) {
				listScroll = y - y2;
			} else {
				if (y2 >= y + listHeight - lineHeight) {
					listScroll = PenguinReloaded.listY + listHeight - lineHeight - y2 - 1;
				}
			}
		}
		listCursor = cursor;
	}

	public static void setHoverIndex(int index) {
		listHoverIndex = index;
	}

	/**
	 * Single-line lists move on input bits 4 and 8, and vertical lists on bits 1 and 2. Null items
	 * are always skipped, and disabled ones only in vertical mode with skipDisabled. Without flag
	 * 4, hitting an end restores the old cursor. The cursor is returned when bit 16 or 32 is set.
	 * Otherwise it returns -1 and advances the blink timer.
	 */
	public static int navigateList(int input, int t) {
		int oldListCursor = listCursor;
		if ((listFlags & 0x2) != 0) {
			if ((input & 4) != 0) {
				do {
					listCursor--;
					if (listCursor < 0) {
						if ((listFlags & 0x4) != 0) {
							listCursor = listItems.length - 1;
						} else {
							listCursor = oldListCursor;
							break;
						}
					}
				} while (listItems[listCursor] == null);
			} else {
				if ((input & 8) != 0) {
					do {
						listCursor++;
						if (listCursor >= listItems.length) {
							if ((listFlags & 0x4) != 0) {
								listCursor = 0;
							} else {
								listCursor = oldListCursor;
								break;
							}
						}
					} while (listItems[listCursor] == null);
				}
			}
		} else {
			if ((input & 1) != 0) {
				do {
					listCursor--;
					if (listCursor < 0) {
						if ((listFlags & 0x4) != 0) {
							listCursor = listItems.length - 1;
						} else {
							listCursor = oldListCursor;
							break;
						}
					}
				} while (listItems[listCursor] == null || (listDisabled != null && skipDisabled && listDisabled[listCursor]));
			} else {
				if ((input & 2) != 0) {
					do {
						listCursor++;
						if (listCursor >= listItems.length) {
							if ((listFlags & 0x4) != 0) {
								listCursor = 0;
							} else {
								listCursor = oldListCursor;
								break;
							}
						}
					} while (listItems[listCursor] == null || (listDisabled != null && skipDisabled && listDisabled[listCursor]));
				}
			}
		}
		if ((input & 0x20) != 0 || ((input & 0x10) != 0)) {
			return listCursor;
		}
		updateBlink(t);
		return -1;
	}

	public static void drawList(Graphics g) {
		boolean centered = false;
		int clipX = 0;
		int clipY = 0;
		int w = 0;
		int h = 0;
		int x2 = 0;
		clipX = g.getClipX();
		clipY = g.getClipY();
		w = g.getClipWidth();
		h = g.getClipHeight();
		boolean singleLine = (listFlags & 0x2) != 0;
		// The clip reaches 10 px above the list so icons or text drawn near the top row are not
		// cut.
		g.setClip(PenguinReloaded.listX, PenguinReloaded.listY - 10, listWidth, listHeight + 10);
		int y = PenguinReloaded.listY + topOffset;
		centered = (listFlags & 0x1) != 0;
		if (singleLine) {
			String item = null;
			int itemWidth = 0;
			// The arrows are positioned from the list's top edge, not from topOffset.
			int arrowsY = PenguinReloaded.listY + (listLineHeight() - arrowSize);
			int rightArrowsX = 0;
			int leftArrowsX = 0;
			item = listItems[listCursor];
			itemWidth = stringWidth(listFont, item);
			if (centered) {
				x2 = PenguinReloaded.listX + listWidth / 2;
				if (PenguinReloaded.listIcons != null) {
					GameView.drawAnimation(g, GameView.frameTicks, listIcons[listCursor], x2, y + (fontHeight(g.getFont()) >> 1), GameView.lastFrameTime, true);
				}
				drawTextCentered(g, item, x2, y, listRed, listGreen, listBlue, listStyle);
				// For listX 0, width 120 and a 40 px item, the text spans 40 to 80. The left arrow
				// starts arrowSize plus the gap before 40, and the right arrow starts the gap
				// after 80.
				int from = PenguinReloaded.listX + ((listWidth - itemWidth) >> 1);
				int to = from + itemWidth;
				leftArrowsX = from - (arrowSize + itemSpacing);
				rightArrowsX = to + itemSpacing;
			} else {
				x2 = PenguinReloaded.listX + arrowSize + itemSpacing;
				if (PenguinReloaded.listIcons != null) {
					GameView.drawAnimation(g, GameView.frameTicks, listIcons[listCursor], x2, y + (fontHeight(g.getFont()) >> 1), GameView.lastFrameTime, true);
				}
				drawText(g, item, x2, y, listRed, listGreen, listBlue, listStyle);
				leftArrowsX = PenguinReloaded.listX;
				rightArrowsX = PenguinReloaded.listX + itemWidth + (itemSpacing << 1) + arrowSize;
			}
			// Side arrows appear only during the on phase, and only when some non-null item exists
			// on that side of the cursor.
			if (blinkPhase) {
				boolean left = false;
				boolean right = false;
				int i = listCursor;
				while (i > 0) {
					i -= 1;
					if (i < 0 || listItems[i] == null) {
						continue;
					}
					left = true;
					break;
				}
				i = listCursor;
				while (i < listItems.length - 1) {
					if (++i > listItems.length - 1 || listItems[i] == null) {
						continue;
					}
					right = true;
					break;
				}
				if (left) {
					setColorRgb(g, shadowRed, shadowGreen, shadowBlue);
					drawArrows(g, leftArrowsX, arrowsY, arrowSize, 2);
					setColorRgb(g, highlightRed, highlightGreen, highlightBlue);
					drawArrows(g, leftArrowsX + 1, arrowsY, arrowSize - 2, 2);
				}
				if (right) {
					setColorRgb(g, shadowRed, shadowGreen, shadowBlue);
					drawArrows(g, rightArrowsX + arrowSize, arrowsY, arrowSize, 3);
					setColorRgb(g, highlightRed, highlightGreen, highlightBlue);
					drawArrows(g, rightArrowsX + arrowSize - 1, arrowsY, arrowSize - 2, 3);
				}
			}
		} else {
			int i;
			boolean arrowUp = false;
			boolean arrowDown = false;
			int y2 = y + listScroll;
			i = 0;
			int count = listItems.length;
			int lineHeight = listLineHeight();
			String item = null;
			int r = 0;
			int green = 0;
			int b = 0;
			short icon = -1;
			g.setFont(listFont);
			int scroll = 0;
			for (; i < count; i++) {
				icon = -1;
				// The cursor row takes its icon from listIcons and the other rows take theirs from
				// listHighlightIcons, when those arrays are given.
				if (i == listCursor) {
					if (PenguinReloaded.listIcons != null) {
						icon = listIcons[i];
					}
				} else {
					if (PenguinReloaded.listHighlightIcons != null) {
						icon = listHighlightIcons[i];
					}
				}
				if ((item = listItems[i]) != null) {
					if (i == listCursor) {
						r = selectedRed;
						green = selectedGreen;
						b = selectedBlue;
						// A selected row above the top or in the last line slot marks the list for
						// scrolling toward it below.
						if (y2 < y) {
							arrowUp = true;
						} else {
							if (y2 >= PenguinReloaded.listY + listHeight - lineHeight) {
								arrowDown = true;
							}
						}
					} else {
						// Any unselected row at or past the last slot means content lies below,
						// which shows the down arrow.
						if (y2 >= PenguinReloaded.listY + listHeight - lineHeight) {
							scroll = 1;
						}
						if (i == listHoverIndex) {
							r = hoveredRed;
							green = hoveredGreen;
							b = hoveredBlue;
						} else {
							r = PenguinReloaded.listRed;
							green = listGreen;
							b = listBlue;
						}
					}
					// The disabled colour overrides the selected and hovered colours.
					if (listDisabled != null && listDisabled[i]) {
						r = PenguinReloaded.disabledRed;
						green = disabledGreen;
						b = disabledBlue;
					}
					if (centered) {
						x2 = PenguinReloaded.listX + listWidth / 2;
						if (icon >= 0) {
							GameView.drawAnimation(g, GameView.frameTicks, icon, x2, y2, GameView.lastFrameTime, true);
						}
						drawTextCentered(g, item, x2, y2, r, green, b, listStyle);
						if (listDisabled != null && listDisabled[i] && cursorIcon >= 0) {
							GameView.drawAnimation(g, GameView.frameTicks, cursorIcon, x2, y2 + (fontHeight(g.getFont()) >> 1), GameView.lastFrameTime, true);
						}
					} else {
						x2 = PenguinReloaded.listX;
						if (icon >= 0) {
							GameView.drawAnimation(g, GameView.frameTicks, icon, x2, y2 + (fontHeight(g.getFont()) >> 1), GameView.lastFrameTime, true);
						}
						drawText(g, item, PenguinReloaded.listX, y2, r, green, b, listStyle);
						if (listDisabled != null && listDisabled[i] && cursorIcon >= 0) {
							GameView.drawAnimation(g, GameView.frameTicks, cursorIcon, x2, y2 + (fontHeight(g.getFont()) >> 1), GameView.lastFrameTime, true);
						}
					}
					y2 += lineHeight;
				}
			}
			// The list scrolls half a line per frame, and at least 1 px, so with 15 px lines it
			// moves 7 px each frame until the cursor row is visible.
			int step = lineHeight >> 1 > 0 ? lineHeight >> 1 : 1;
			if (arrowUp) {
				listScroll += step;
			} else {
				if (arrowDown) {
					listScroll -= step;
				}
			}
			int x = PenguinReloaded.listX + listWidth - arrowSize - 1;
			int y3 = 0;
			int y4 = 0;
			// The up arrow shows whenever the list is scrolled, on the opposite blink phase to the
			// down arrow, so the two alternate.
			if (listScroll < 0) {
				if (blinkPhase) {
					y3 = PenguinReloaded.listY + 1;
					setColorRgb(g, shadowRed, shadowGreen, shadowBlue);
					drawArrows(g, x, y3, arrowSize, 0);
					setColorRgb(g, highlightRed, highlightGreen, highlightBlue);
					drawArrows(g, x, y3 + 1, arrowSize - 2, 0);
				}
			}
			if (scroll != 0) {
				if (!blinkPhase) {
					y4 = PenguinReloaded.listY + listHeight - 2;
					setColorRgb(g, shadowRed, shadowGreen, shadowBlue);
					drawArrows(g, x, y4, arrowSize, 1);
					setColorRgb(g, highlightRed, highlightGreen, highlightBlue);
					drawArrows(g, x, y4 - 1, arrowSize - 2, 1);
				}
			}
		}
		g.setClip(clipX, clipY, w, h);
	}

	/**
	 * Rows are drawn from menuY plus menuScroll. Rows wholly above the top are skipped, and
	 * drawing stops once a row starts below the bottom. The clip is widened 4 px left and 14 px
	 * right, plus two arrow sizes when the arrows sit outside. The previous clip is restored at
	 * the end.
	 */
	public static void drawMenu(Graphics g) {
		boolean centered;
		int y = menuY + menuScroll;
		int i = 0;
		int ic = menuItems.length;
		int menuLineHeight = menuLineHeight();
		centered = (menuFlags & 0x1) != 0;
		g.setFont(menuFont);
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(menuX - 4, menuY, menuWidth + (arrowsRightSide ? arrowSize << 1 : 0) + 14, menuHeight);
		while (i < ic && y < menuY + menuHeight) {
			if (y + menuLineHeight > menuY) {
				if (centered) {
					drawTextCentered(g, menuItems[i], menuX + menuWidth / 2, y, menuRed, menuGreen, menuBlue, menuStyle);
				} else {
					drawText(g, menuItems[i], menuX, y, menuRed, menuGreen, menuBlue, menuStyle);
				}
			}
			i++;
			y += menuLineHeight;
		}
		if ((menuFlags & 0x4) != 0) {
			// With menuX 10, width 100, arrow size 5 and spacing 2, the arrows sit at x 103, or at
			// 115 when arrowsRightSide is set. When GameView.pointerX is negative, they move
			// another 10 px right.
			int x = menuX + menuWidth + (arrowsRightSide ? arrowSize : -arrowSize - itemSpacing);
			int arrowY = 0;
			if (GameView.pointerX < 0) {
				x += 10;
			}
			if (menuScroll < 0) {
				if (blinkPhase) {
					arrowY = menuY + itemSpacing;
					setColorRgb(g, shadowRed, shadowGreen, shadowBlue);
					drawArrows(g, x, arrowY, arrowSize, 0);
					setColorRgb(g, highlightRed, highlightGreen, highlightBlue);
					drawArrows(g, x, arrowY + 1, arrowSize - 2, 0);
				}
			}
			if (menuScroll > menuScrollMin) {
				if (!blinkPhase) {
					arrowY = menuY + menuHeight - 1 - itemSpacing;
					setColorRgb(g, shadowRed, shadowGreen, shadowBlue);
					drawArrows(g, x, arrowY, arrowSize, 1);
					setColorRgb(g, highlightRed, highlightGreen, highlightBlue);
					drawArrows(g, x, arrowY - 1, arrowSize - 2, 1);
				}
			}
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Allocates one empty row per labelTable entry. The rows themselves are filled elsewhere.
	 */
	public static void initLabelTexts() {
		labelTexts = new String[labelTable.length][];
	}

	/**
	 * Big-endian. The arithmetic shift may copy the sign bit upward, but the byte cast keeps only
	 * the low 8 bits.
	 */
	public static void writeInt(int i, byte[] b, int p) {
		b[p] = (byte) ((i & 0xff000000) >> 24);
		b[p + 1] = (byte) ((i & 0x00ff0000) >> 16);
		b[p + 2] = (byte) ((i & 0x0000ff00) >> 8);
		b[p + 3] = (byte) (i & 0x000000ff);
	}

	/**
	 * Masks each byte before shifting so negative bytes do not sign-extend: 00 00 01 2C gives 300.
	 */
	public static int readInt(byte[] b, int p) {
		return (b[p + 3] & 0x000000FF) | (b[p + 2] & 0x000000FF) << 8 | (b[p + 1] & 0x000000FF) << 16 | (b[p] & 0x000000FF) << 24;
	}

	public static short readShortAt(byte[] b, int p) {
		return (short) ((b[p + 1] & 0x00FF) | (b[p] & 0x00FF) << 8);
	}

	/**
	 * 1 language byte, 1 volume byte, 1 vibration byte, three 4-byte scores and a 4-byte unlocked
	 * level: 3 + 12 + 4 = 19.
	 */
	public static int saveSize() {
		return 19;
	}

	/**
	 * Reads the layout described by saveSize. An out-of-range language index is replaced by 0 and
	 * flagged in badLanguage, unless GameView.isTrial() returns true. Any non-zero vibration byte
	 * means on.
	 */
	public static void loadSettings(byte[] sb) {
		int p = 0;
		languageIndex = sb[p++];
		if (languageIndex >= languageNames.length && !GameView.isTrial()) {
			badLanguage = true;
			languageIndex = 0;
		}
		soundVolume = sb[p++];
		vibrationEnabled = sb[p++] != 0;
		for (int i = 0; i < 3; i++) {
			highScoreTable[i] = readInt(sb, p);
			p += 4;
		}
		GameView.maxUnlockedLevel = readInt(sb, p);
	}

	/**
	 * Writes the same 19-byte layout loadSettings reads. sb must hold at least saveSize() bytes.
	 */
	public static void saveSettings(byte[] sb) {
		int p = 0;
		sb[p++] = languageIndex;
		sb[p++] = soundVolume;
		sb[p++] = (byte) (vibrationEnabled ? 1 : 0);
		for (int i = 0; i < 3; i++) {
			writeInt(highScoreTable[i], sb, p);
			p += 4;
		}
		writeInt(GameView.maxUnlockedLevel, sb, p);
	}

	/**
	 * Only the scores and unlocked level are reset. Language, volume and vibration keep their
	 * values.
	 */
	public static void resetSettings() {
		for (int i = 0; i < 3; i++) {
			highScoreTable[i] = 0;
		}
		GameView.maxUnlockedLevel = 0;
	}

	/**
	 * A zero score, or one equal to an existing entry, is rejected without saving. Otherwise the
	 * first smaller entry is found, lower entries shift down and the last is dropped:
	 * {500,300,100} with 400 becomes {500,400,300}. The game is saved whenever the score is
	 * non-zero and unique, and the result is true only if the score entered the table.
	 */
	public static boolean recordScore(int score) {
		if (score == 0) {
			return false;
		}
		int pos = 0;
		while (pos < 3) {
			if (score == highScoreTable[pos]) {
				return false;
			}
			if (highScoreTable[pos] >= score) {
				pos++;
				continue;
			}
			for (int i = 2; i >= pos + 1; i--) {
				highScoreTable[i] = highScoreTable[i - 1];
			}
			highScoreTable[pos] = score;
			break;
		}
		saveGame();
		return pos < 3;
	}

	/**
	 * Uses GameView's screen size, so that must be known before this is called.
	 */
	public static void fillScreen(Graphics g, int r, int green, int b) {
		setColorRgb(g, r, green, b);
		g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
	}
}
