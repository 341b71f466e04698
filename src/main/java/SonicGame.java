/*
 * Runs a side-scrolling platform level entirely through static state. loadLevel reads the block
 * map, chunk tables, sprites and per-block object records; update advances a small game-state
 * machine once per frame; paint draws the 128×110 playfield between two 25-pixel HUD strips.
 * Positions and speeds of the player, objects and enemies are fixed-point values with 128 units
 * per pixel, so a shift by 7 gives pixels, by 11 gives 16-pixel collision cells and by 14 gives
 * 128-pixel map blocks. In each playing frame updateGame moves the player first, then ticks
 * timers, nearby objects, enemies, hazard cells and scattered rings, and finally the camera that
 * paint reads. Objects are 9-byte records in objectData, grouped by map block, with indices into
 * parallel int arrays that hold their motion state, so loadLevel must have run before update or
 * paint touches those arrays.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so the engine holds one level and one player at a time. Callers drive it
 * through loadLevel, update, paint, resume and the unload methods.
 */
public final class SonicGame implements KeyMapper {
   /**
    * Game-state machine value. 0 starts a new game and resets lives and score, 1 starts a freshly
    * loaded act, 2 is normal play, 3 restarts after a lost life, 4 shows the game-over or
    * time-over message, and 5 shows the act results.
    */
   private static int gameState;
   /**
    * Zone chunk sprites, each 16×16 pixels, indexed by the entries of tileSpriteIndex.
    */
   private static Sprite[] zoneSprites;
   /**
    * Pairs of zoneSprites indices, two per chunk id. Entry 2·id is the left 16-pixel half and
    * 2·id+1 is the right half; -1 means that half is not drawn.
    */
   private static byte[] tileSpriteIndex;
   /**
    * Chunk ids for every map block, 32 bytes per block, laid out as 8 rows of 4 chunks. Each chunk
    * is 32 pixels wide and 16 high, and the value 127 after masking marks an empty chunk.
    */
   private static byte[] tileData;
   /**
    * Row-major map of block ids, levelWidth by levelHeight. Each id selects a 32-byte group in
    * tileData that covers 128×128 pixels.
    */
   private static byte[] levelTiles;
   private static int levelWidth;
   private static int levelHeight;
   /**
    * Map width in 16-pixel collision cells (levelWidth × 8). tileAt and the fall-out checks
    * compare cell coordinates against this value and against levelPixelHeight.
    */
   private static int levelPixelWidth;
   private static int levelPixelHeight;
   /**
    * Per-zone colours. Only the first entry of each pair is read, as the fill for the part of the
    * view above the actHeights boundary.
    */
   private static final int[][] backgroundColors;
   /**
    * Per-act boundary in 16-pixel cells, used by drawBackground in zones other than 0. Above it
    * the view is filled with the zone colour, below it with a fixed dark colour.
    */
   private static final int[] actHeights;
   private static int cameraX;
   private static int cameraY;
   /**
    * Vertical camera shift in pixels driven by the look keys. A positive value moves the view down
    * and a negative value moves it up (see look and updateCamera).
    */
   private static int lookOffset;
   /**
    * Feet height in pixels recorded at take-off. While it is non-zero, the camera trails the
    * player's rise by up to 27 pixels.
    */
   private static int lookAnchor;
   /**
    * Camera offset captured on landing and eased back to zero by 10 pixels per frame, so the view
    * does not jump.
    */
   private static int lookDelta;
   /**
    * Inclusive right and bottom pixel edges of the view. updateCamera recomputes them together
    * with cameraX and cameraY, and objects and enemies use them for culling.
    */
   public static int cameraRight;
   public static int cameraBottom;
   /**
    * Largest camera coordinates in pixels: the map size minus the 128×110 view. updateCamera keeps
    * the camera one below these values.
    */
   public static int levelMaxX;
   public static int levelMaxY;
   /**
    * Player animation rows. setState uses rows n and n+10 as the right- and left-facing versions
    * of the same animation.
    */
   private static Sprite[][] objectSprites;
   /**
    * Animator slot holding the player's frames. loadActObjects allocates it first, so it changes
    * whenever the objects are reloaded.
    */
   private static int playerSlot;
   /**
    * Accumulator that picks the run or roll animation frame by distance travelled rather than by
    * time.
    */
   private static int spinPhase;
   /**
    * Player state: 0 idle, 1 idle after 30 frames, 2 down key held, 3 up-look key held, 5 moving
    * on the ground, 6 rolling, 7 falling, 8 jumping, 9 launched upward, 10 knocked back, 11 dying,
    * 12 running automatically to the end of the act.
    */
   private static int sonicState;
   private static int stateFrames;
   /**
    * Player position in 1/128-pixel units, with sonicY on the feet line. The collision box spans 9
    * pixels left to 6 pixels right, and from 15 pixels up to 1 pixel above the feet.
    */
   private static int sonicX;
   private static int sonicY;
   /**
    * Position at the start of the current frame. hitTestFixed and tryLandOnObject use the
    * difference from the current position to tell which side the player came from.
    */
   private static int prevX;
   private static int prevY;
   /**
    * Signed ground speed in 1/128 pixel per frame, used while on the ground or riding an object.
    * velX and velY hold the airborne velocity.
    */
   private static int speed;
   private static int velX;
   private static int velY;
   /**
    * 1 when facing right and -1 when facing left. setState uses it to choose the left or right
    * animation row.
    */
   private static int facing;
   /**
    * Set by boosters so speed or velX may exceed maxSpeed. It is cleared once the magnitude drops
    * back below maxSpeed while running.
    */
   private static boolean speedUnlocked;
   /**
    * When set, updateSonic moves the player 16 pixels per frame with the direction keys and skips
    * all physics and collision.
    */
   public static boolean autoControl;
   public static boolean paused;
   /**
    * objectData offset of the object being stood on, or -1. While set, moveOnGround hands movement
    * to moveOnObject, and many object cases skip their landing checks.
    */
   private static int riddenObject;
   /**
    * Extra vertical draw offset for the player. It is reset every frame and set by the sagging
    * platform so the sprite sinks with it.
    */
   private static int bobOffset;
   /**
    * Start cells for each zone·3+act, stored as two bytes (x and y in 16-pixel cells).
    */
   private static final byte[] startPositions;
   /**
    * Movement tuning in 1/128-pixel units. walkStep is the free-move step, startSpeed the first
    * step of walking, and maxSpeed the normal speed cap (12 pixels per frame).
    */
   private static int walkStep;
   private static int startSpeed;
   private static int maxSpeed;
   private static int lives;
   private static int rings;
   private static int score;
   private static boolean scoreDirty;
   /**
    * Index into bonusValues for the next enemy defeated without touching the ground. It is reset
    * to 0 on landing or on being hit.
    */
   private static int bonusIndex;
   /**
    * Time at which the act clock started. resume shifts it forward by the time spent away, so the
    * clock skips pauses.
    */
   private static long levelStartTime;
   /**
    * Time at which the dying or results screen began. update waits 3 seconds from this moment
    * unless a key is pressed.
    */
   private static long deathTime;
   private static boolean timeOver;
   private static boolean hurt;
   private static int hurtTimer;
   private static boolean invincible;
   private static int invincibleTimer;
   /**
    * Shield flag set by an item box. The next hit only knocks the player back and clears the flag,
    * instead of scattering rings.
    */
   private static boolean bounceQueued;
   private static int timeBonus;
   private static int ringBonus;
   /**
    * objectData offset of the last checkpoint touched, or 0 for none. placeSonic restarts the
    * player from it after a lost life.
    */
   private static int checkpointIndex;
   /**
    * Slope angle in degrees for each collision shape index from tileLookup. 0 is flat, and
    * moveOnGround compares angle + 90 with 180 to tell the two slope directions apart.
    */
   private static final short[] tileAngles;
   /**
    * Maps a collision slot id (from tileAt) to a shape index. Values 0 to 9 are solid slopes that
    * index KeyMapper.slopeTables and tileAngles, -1 is empty, and 10 or more count as not solid in
    * the probes.
    */
   private static byte[] tileLookup;
   /**
    * Per-slot vertical shift in pixels, added to the slope-table surface height.
    */
   private static byte[] tileHeights;
   /**
    * Shared item sprite rows and zone enemy and scenery rows. The constructors cache single frames
    * of both into named fields.
    */
   private static Sprite[][] itemSprites;
   private static Sprite[][] enemySprites;
   /**
    * For each map block, the byte offset of its first 9-byte record in objectData and the number
    * of records it has.
    */
   private static short[] tileObjectStart;
   private static byte[] tileObjectCount;
   /**
    * Object records of 9 bytes each: [0] type (negative once removed), [1] flags, [2] and [3]
    * unsigned pixel offsets inside the block, [4] state, [5] index into the matching state array
    * or a small per-type counter, [7] and [8] the block's column and row.
    */
   private static byte[] objectData;
   /**
    * Heights in pixels by which an item box is raised after a hit from below. Its byte 5 counts
    * down through this table.
    */
   private static final int[] bobTable;
   private static int groundOffset;
   /**
    * Phase counter running 31 down to 0, decremented each frame in updateObjects. It animates the
    * wave strip and positions the two moving hazards of type 12.
    */
   private static short scrollPhase;
   /**
    * Width and height of the first enemy-row sprite in zone 1. They serve as the link spacing for
    * chains and as the hitbox of the bouncing hazard.
    */
   private static byte chainStep;
   private static byte chainHeight;
   private static Sprite ringSprite;
   private static Sprite wheelSprite;
   private static Sprite verticalSpriteA;
   private static Sprite verticalSpriteB;
   /**
    * For each zone, the indices into resourceIds whose object tile maps loadZoneResources loads.
    */
   private static final int[][] zoneTileGroups;
   private static final int[] resourceIds;
   private static final int resourceCount;
   /**
    * Object tile maps, indexed through objectTypeMap. They hold chunk ids, stored one-based in the
    * resource and lowered on load, with widths and heights counted in 32×16 chunks.
    */
   private static byte[][] objectTileMaps;
   private static byte[] objectTileWidths;
   private static byte[] objectTileHeights;
   /**
    * Motion category per object kind. It selects the branch of moveObject and some landing and
    * culling rules.
    */
   private static final int[] objectCategory;
   /**
    * Tile map index per object kind, or -1 for kinds that are drawn and sized without a tile map.
    */
   private static final int[] objectTypeMap;
   /**
    * Width in pixels per object kind. loadZoneResources fills in the -1 entries of kinds 17 to 19
    * for zone 1.
    */
   private static final int[] objectSize;
   /**
    * Seven ints per stateful object: [0] kind, [1] mode, [2] timer or flag, [3] x offset, [4] y
    * offset, [5] x velocity, [6] y velocity. Offsets and velocities are in 1/128-pixel units.
    */
   private static int[] objectState;
   private static Sprite pillarTop;
   private static Sprite pillarMid;
   private static Sprite pillarFill;
   private static Sprite pillarBase;
   private static Sprite platformCap;
   private static Sprite platformFill;
   private static Sprite platformRail;
   private static Sprite platformPartA;
   private static Sprite platformPartB;
   private static Sprite platformPartC;
   private static Sprite platformPartD;
   private static Sprite[] platformParts;
   /**
    * Geometry of the zone-1 lifts, derived from the part sprites: total body widths, the shaft
    * offset from the body's left edge, and the wheel spacing.
    */
   private static int platformWidth;
   private static int platformLeft;
   private static int platformStepX;
   private static final int[] platformCols;
   private static final int[] platformRows;
   private static int platformHeight;
   private static int platformRight;
   private static int platformStepY;
   /**
    * objectData offsets of the objects in motion categories 4 and 5. updateObjects keeps stepping
    * these even when they lie outside the updated area.
    */
   public static int[] bumpIndices;
   /**
    * Enemy animation rows. spinSprites holds the flying enemy, its projectiles and the defeat
    * effects; movingSprites holds the zone's walking and hopping enemies.
    */
   private static Sprite[][] spinSprites;
   private static Sprite[][] movingSprites;
   /**
    * Eleven ints per enemy slot: [0] kind (-1 free, 4 defeated), [1] spawn y, [2] x, [3] y, [4] x
    * velocity, [5] y velocity, [6] sub-state, [7] and [8] timers or offsets, [9] Animator slot,
    * [10] objectData offset of the spawner.
    */
   private static int[] dynamicObjects;
   /**
    * Two ints per type-16 hazard. [0] is a countdown while waiting and the y offset while moving;
    * [1] is the vertical velocity.
    */
   private static int[] springPhysics;
   /**
    * Three ints per type-34 or type-36 object: [0] countdown before the shot moves, and [1] and
    * [2] the shot's x and y offsets.
    */
   private static int[] cannonState;
   /**
    * Three ints per type-37 object: [0] start countdown, [1] vertical offset, [2] vertical
    * velocity.
    */
   private static int[] saucerState;
   /**
    * Animator slots for the spinning ring frames and the two-frame item box blink. updateObjects
    * advances both once per frame.
    */
   private static int ringSlot;
   private static int dropSlot;
   /**
    * Sag heights for the riding platform. deformTable maps a level 0..3 to pixels, deformLimits
    * caps the level for each of the six 16-pixel halves, and deformOffsets holds the current
    * offset per half.
    */
   private static final byte[] deformTable;
   private static final byte[] deformLimits;
   private static final byte[] deformOffsets;
   /**
    * Door overlay request raised by types 46 and 47 during the update and consumed by the next
    * paint. doorEndX or doorStartX gives the pixel edge of the region passed to fillArea.
    */
   private static boolean pendingDoor;
   private static int doorStartX;
   private static int doorEndX;
   /**
    * Scattered rings, four ints each (x, y, x velocity, y velocity), with room for 32. A y of 0
    * marks a ring that is already gone, and projectileLast is the offset of the last used record.
    */
   private static int[] projectiles;
   private static int projectileCount;
   private static int projectileLast;
   /**
    * Frames left for the scattered rings, starting at 60. burstY is the ring sprite height, used
    * to test the ring's lower edge.
    */
   private static int burstTimer;
   private static int burstY;
   /**
    * Glyphs for the HUD numbers, indexed by character code minus '0'.
    */
   private static Sprite[] digitSprites;
   private static Sprite livesIcon;
   private static Sprite ringIcon;
   /**
    * Dirty flags for the HUD parts. drawHud redraws the ring and time panels only when their flags
    * are set.
    */
   private static boolean hudDirty;
   private static boolean initialized;
   /**
    * Currently loaded zone and act, or -1 when unloaded. lastAct is -1 after releaseObjects, so
    * the next loadLevel re-reads the object records.
    */
   private static int zone;
   private static int act;
   private static int lastAct;
   /**
    * True while resources load; paint then draws only the loading card.
    */
   public static boolean loading;
   /**
    * When set, setRings always leaves the ring count at 1.
    */
   private static boolean noRingsMode;
   private static boolean ringsDirty;
   private static boolean livesDirty;
   private static boolean timeDirty;
   /**
    * Swing shared by category-3 objects. bobAmount runs 0..23040 (0..180 degrees after >>7) and
    * bobInverse mirrors it. bobPhase is the per-frame change and bobDir is the sign of the pull
    * toward the middle.
    */
   private static int bobAmount;
   private static int bobInverse;
   private static int bobPhase;
   private static int bobDir;
   /**
    * Toggled on each frame of an enemy attack to alternate between the two projectile sprites.
    */
   private static int flipParity;
   /**
    * Pairs of (time limit in seconds, bonus in thousands). The first limit that the act time stays
    * under sets timeBonus.
    */
   private static final short[] timeBonusLimits;
   /**
    * Score for successive enemies defeated in one airborne combo. The last value repeats for every
    * further enemy.
    */
   private static final short[] bonusValues;
   /**
    * Score seen at the last check, used to award a life each time the score crosses a multiple of
    * 50000.
    */
   private static int lastScoreMark;
   /**
    * Index of the last 900 ms slot in which the time panel was marked for redraw.
    */
   private static long lastTimeSlot;
   /**
    * Sine of whole degrees 0..359 scaled so that 1024 means 1.0, built in the static initializer.
    */
   private static short[] sinTable;

   /**
    * Loads only what differs from the level already in memory, and raises loading so paint shows
    * the loading card meanwhile. A zone change reloads zone sprites and tables, and a zone or act
    * change reloads the map. Objects reload on a map reload, or when releaseObjects has set
    * lastAct to -1; for example, reloading the same act after releaseObjects keeps the map but
    * re-reads the objects. Common sprites load once until unloadResources(0).
    */
   public static void loadLevel(int zoneIndex, int actIndex) throws Exception {
      GameCanvas.handleCommand(4, 1 + zoneIndex * 2);
      loading = true;
      int reloadZoneResources = zone != zoneIndex ? 1 : 0;
      int reloadActResources;
      // reloadActResources is 1 unless both zone and act match. reloadObjects is 0 only when the
      // map is kept and lastAct is still valid, so lastAct must be read before it is overwritten
      // below.
      int reloadObjects = (reloadActResources = zone == zoneIndex && act == actIndex ? 0 : 1) == 0 && lastAct != -1 ? 0 : 1;
      // The new zone is stored before any loading, because loadZoneResources reads the zone field
      // to pick its tile groups.
      zone = zoneIndex;
      act = actIndex;
      lastAct = actIndex;
      AppContext.prepareLoad();
      if (!initialized) {
         loadCommonResources();
      }

      if (reloadZoneResources != 0) {
         loadZoneResources(zoneIndex);
      }

      if (reloadActResources != 0) {
         loadActResources(zoneIndex, actIndex);
      }

      if (reloadObjects != 0) {
         loadActObjects(zoneIndex, actIndex);
      }

      initialized = true;
      loading = false;
   }

   /**
    * Loads the sprites shared by all zones: HUD icons and digits, the player's animation rows,
    * item sprites and enemy-effect sprites. It also caches single frames that the drawing code
    * uses often.
    */
   private static void loadCommonResources() throws Exception {
      livesIcon = new Sprite(65538, "lives");
      ringIcon = new Sprite(65539, "rings");
      // drawNumber indexes these glyphs by character code minus '0', so the ':' produced by
      // formatTime uses glyph 10.
      digitSprites = (new Sprite(65540, "numbers")).splitByWidth(11);
      objectSprites = AppContext.loadSpriteGrid(65544, 65545, 7, -1);

      for(int row = 0; row < objectSprites.length; ++row) {
         for(int col = 0; col < objectSprites[row].length; ++col) {
            objectSprites[row][col].applyTransform();
         }
      }

      itemSprites = AppContext.loadSpriteGrid(65546, 65547, 65548, -1);
      // Item frames cached by row. Row 0 is the repeating piece of the type-3 and type-12 strips,
      // rows 13 and 11 are the pieces of the sliding strips of types 18 and 19, and row 12 is the
      // lift wheel.
      ringSprite = itemSprites[0][0];
      verticalSpriteA = itemSprites[13][0];
      verticalSpriteB = itemSprites[11][0];
      wheelSprite = itemSprites[12][0];
      // groundOffset is the item box height, used to rest a dropped box on the ground. burstY is
      // the scattered-ring sprite height, used in the rings' floor tests.
      groundOffset = itemSprites[1][0].height;
      burstY = itemSprites[6][0].height;
      spinSprites = AppContext.loadSpriteGrid(65549, 65550, 65551, -1);
   }

   /**
    * Loads everything specific to a zone: chunk sprites, the chunk-to-sprite pair table, block
    * chunk ids, collision lookups, object tile maps for the zone's groups, and moving and enemy
    * sprite rows. Zone 1 also caches its pillar and lift parts and derives the lift sizes that
    * drawing and collision use.
    */
   private static void loadZoneResources(int zoneIndex) throws Exception {
      zoneSprites = AppContext.loadSpriteRow(65552 + zoneIndex, 65554 + zoneIndex, 5 + zoneIndex, Palette.zonePaletteIds[zoneIndex]);

      for(int row = 0; row < zoneSprites.length; ++row) {
         zoneSprites[row].applyTransform();
      }

      byte[] tileBytes;
      int tileLength;
      // Byte 1 of the resource is the number of chunk ids, and two bytes per id follow from offset
      // 2. For example, a count of 40 copies 80 bytes.
      tileSpriteIndex = new byte[tileLength = (tileBytes = ResourceLoader.loadResource(131086 + zoneIndex))[1] << 1];
      System.arraycopy(tileBytes, 2, tileSpriteIndex, 0, tileLength);
      boolean enabled = ResourceLoader.isEnabled();
      tileData = ResourceLoader.loadResource(131088 + zoneIndex);
      // without the flag the stored indices are one too high
      if (!enabled) {
         for (int row = tileData.length - 1; row >= 0; --row) {
            --tileData[row];
         }
      }
      // tileLookup maps collision slot ids to shape indices, and tileHeights gives each slot's
      // vertical shift.
      tileLookup = ResourceLoader.loadResource(131090 + zoneIndex);
      tileHeights = ResourceLoader.loadResource(131092 + zoneIndex);
      objectTileMaps = new byte[resourceCount][];
      objectTileWidths = new byte[resourceCount];
      objectTileHeights = new byte[resourceCount];
      // Only the current zone's groups are loaded, so other entries of objectTileMaps stay null.
      // This reads the zone field, which loadLevel has already set.
      int[] groups = zoneTileGroups[zone];

      for(int g = 0; g < groups.length; ++g) {
         int resourceIndex = groups[g];
         int resourceId;
         if ((resourceId = resourceIds[resourceIndex]) != -1) {
            DataInputStream stream;
            // Each map resource starts with its width and height in chunks, followed by width ×
            // height chunk ids.
            byte tileWidth = (stream = ResourceLoader.openStream(resourceId)).readByte();
            byte tileHeight = stream.readByte();
            objectTileWidths[resourceIndex] = tileWidth;
            objectTileHeights[resourceIndex] = tileHeight;
            objectTileMaps[resourceIndex] = new byte[tileWidth * tileHeight];
            stream.read(objectTileMaps[resourceIndex]);

            // Stored ids are one-based, so each is lowered by one to match tileSpriteIndex.
            for(int k = 0; k < tileWidth * tileHeight; ++k) {
               objectTileMaps[resourceIndex][k]--;
            }
         }
      }

      movingSprites = AppContext.loadSpriteGrid(65556 + zoneIndex, 65558 + zoneIndex, 65560 + zoneIndex, Palette.movingPaletteIds[zoneIndex]);
      enemySprites = AppContext.loadSpriteGrid(65562 + zoneIndex, 65564 + zoneIndex, 65566 + zoneIndex, -1);
      // Zone 1 only: caches the chain, pillar and lift part sprites by row.
      if (zoneIndex == 1) {
         Sprite chain;
         chainHeight = (byte)(chain = enemySprites[0][0]).height;
         chainStep = (byte)chain.width;
         pillarTop = enemySprites[3][0];
         pillarMid = enemySprites[5][0];
         pillarFill = enemySprites[6][0];
         pillarBase = enemySprites[4][0];
         platformCap = enemySprites[7][0];
         platformFill = enemySprites[8][0];
         platformRail = enemySprites[9][0];
         platformPartA = enemySprites[10][0];
         platformPartB = enemySprites[11][0];
         platformPartC = enemySprites[12][0];
         platformPartD = enemySprites[13][0];
         platformParts = new Sprite[]{platformPartA, platformPartB, platformPartC, platformPartD};
         int[] cols = platformCols;
         // The shaft is centred over the join that follows cols[0] A parts and cols[1] B parts.
         // With 8-pixel parts and a 16-pixel cap the offset is 3·8 + 4·8 − 8 = 48.
         platformLeft = platformPartA.width * cols[0] + platformPartB.width * cols[1] - (platformCap.width >> 1);
         int[] rows = platformRows;
         platformRight = platformPartA.width * rows[0] + platformPartB.width * rows[1] - (platformCap.width >> 1);
         int totalWidth = 0;
         platformWidth = 0;
         platformHeight = 0;

         // Body widths are the sum of each part's width times its count. With every part 8 pixels
         // wide, platformWidth is (3+4+4+3)·8 = 112 and platformHeight is 12·8 = 96, giving wheel
         // spacings of 18 and 19.
         for(int p = 0; p < cols.length; ++p) {
            platformWidth += cols[p] * platformParts[p].width;
            platformHeight += rows[p] * platformParts[p].width;
            totalWidth += platformParts[p].width;
         }

         platformStepX = platformWidth / 6;
         platformStepY = platformHeight / 5;
         // Kinds 17 to 19 have no tile map, so their widths are filled in here for tryLandOnObject
         // and moveObject.
         objectSize[17] = platformWidth;
         objectSize[18] = platformHeight;
         objectSize[19] = totalWidth + 8;
      }

   }

   /**
    * Reads the act map: width and height in 128-pixel blocks as two unsigned bytes, then the block
    * ids row by row. A 20×10 map gives 160×80 collision cells and camera limits of 2432 and 1170
    * pixels.
    */
   private static void loadActResources(int zoneIndex, int actIndex) throws Exception {
      DataInputStream stream;
      levelWidth = (stream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.loadResource(Palette.actMapIds[zoneIndex] + actIndex)))).read();
      levelHeight = stream.read();
      levelTiles = new byte[levelWidth * levelHeight];
      stream.readFully(levelTiles);
      levelPixelWidth = levelWidth << 3;
      levelPixelHeight = levelHeight << 3;
      levelMaxX = (levelWidth << 7) - 128;
      levelMaxY = (levelHeight << 7) - 110;
   }

   /**
    * Rebuilds all object and enemy state for the act from its resource. It also resets the
    * Animator, so the player, box-blink and ring slots are allocated again in that order. A first
    * pass reads a record count per block to build tileObjectStart and tileObjectCount. A second
    * pass reads 4 bytes per record and fills in the block position, state and slot index. A third
    * pass sets up objectState and bumpIndices.
    */
   private static void loadActObjects(int zoneIndex, int actIndex) throws Exception {
      Animator.reset();
      playerSlot = Animator.allocate();
      dropSlot = Animator.allocate();
      // The box-blink animation has two frames; the ring slot gets as many frames as the ring
      // sprite row.
      Animator.initSlot(dropSlot, 2);
      ringSlot = Animator.allocate();
      Animator.initSlot(ringSlot, itemSprites[6].length);
      DataInputStream stream;
      short objectCount;
      tileObjectStart = new short[objectCount = (stream = ResourceLoader.openStream(Palette.actObjectIds[zoneIndex] + actIndex)).readShort()];
      tileObjectCount = new byte[objectCount];
      int offset = 0;

      // Offsets are in bytes, 9 per record. For example, counts 0, 2, 1 give start offsets 0, 0
      // and 18.
      for(int i = 0; i < objectCount; ++i) {
         int entries = stream.read();
         tileObjectStart[i] = (short)offset;
         tileObjectCount[i] = (byte)entries;
         offset += entries * 9;
      }

      short entryCount;
      objectData = new byte[(entryCount = stream.readShort()) * 9];
      int entryOffset = 0;
      int tileIndex = 0;
      int groupIndex = 0;
      // This reads block 0's count, so the resource must list at least one block.
      int groupRemaining = tileObjectCount[0];
      byte dynamicCount = 0;
      byte springCount = 0;
      byte cannonCount = 0;
      byte saucerCount = 0;
      byte stateCount = 0;

      for(int e = 0; e < entryCount; ++e) {
         // Skips blocks whose records are used up or that have none, so tileIndex names the block
         // this record belongs to. With counts 0, 2, 1, records 0 and 1 go to block 1 and record 2
         // goes to block 2.
         while(groupRemaining == 0) {
            groupRemaining = tileObjectCount[++groupIndex];
            ++tileIndex;
         }

         // The resource stores only the type, the flags and the two in-block offsets.
         stream.read(objectData, entryOffset, 4);
         // The block's column and row are kept in bytes 7 and 8 for drawing and collision in world
         // space.
         int tileX = tileIndex % levelWidth;
         int tileY = tileIndex / levelWidth;
         objectData[entryOffset + 7] = (byte)tileX;
         objectData[entryOffset + 8] = (byte)tileY;
         byte slotValue = 0;
         // Each state array gets its own running index, written to byte 5. For example, the third
         // type-10 record uses enemy slot 2, while the first type-16 record uses spring slot 0.
         switch(objectData[entryOffset + 0]) {
         case 3:
         case 5:
         case 7:
         case 17:
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
         case 27:
         case 28:
         case 29:
         case 30:
         case 31:
         case 32:
         case 33:
         case 35:
         case 38:
         case 41:
         case 42:
         case 43:
         case 44:
            {
               slotValue = stateCount++;
               break;
            }
         case 10:
            {
               slotValue = dynamicCount++;
               break;
            }
         case 16:
            {
               slotValue = springCount++;
               break;
            }
         case 34:
         case 36:
            {
               slotValue = cannonCount++;
               break;
            }
         case 37:
            {
               slotValue = saucerCount++;
               break;
            }
         default:
            break;
         }

         // All objects start in state 0. Types not listed above keep 0 in byte 5, which several
         // drawing and update cases use as a counter.
         objectData[entryOffset + 4] = 0;
         objectData[entryOffset + 5] = slotValue;
         entryOffset += 9;
         --groupRemaining;
      }

      dynamicObjects = new int[dynamicCount * 11];

      for(int d = 0; d < dynamicObjects.length; d += 11) {
         // -1 marks an enemy slot as free. A spawner refills it when its point is off screen.
         dynamicObjects[d + 0] = -1;
      }

      objectState = new int[stateCount * 7];
      Vector bumps = new Vector();

      // Second pass over every record. Types with object state get their kind written to [0], plus
      // kind-specific start modes.
      for(int d = 0; d < objectData.length; d += 9) {
         int stateBase = objectData[d + 5] * 7;
         int kind = -1;
         switch(objectData[d + 0]) {
         case 3:
            kind = 20;
            break;
         case 5:
            kind = 0;
            break;
         case 7:
            kind = 3;
            break;
         case 17:
            kind = 4;
            break;
         case 18:
         case 19:
            kind = 21;
            break;
         case 20:
            kind = 14;
            break;
         case 21:
            kind = 1;
            break;
         case 22:
            kind = 2;
            break;
         case 23:
            kind = 6;
            break;
         case 24:
            kind = 9;
            break;
         case 25:
            kind = 15;
            break;
         case 26:
         case 44:
            kind = 16;
            break;
         case 27:
            kind = 17;
            break;
         case 28:
            kind = 19;
            break;
         case 29:
            kind = 7;
            break;
         case 30:
            kind = 8;
            break;
         case 31:
            kind = 10;
            break;
         case 32:
         case 43:
            kind = 11;
            break;
         case 33:
            kind = 18;
            break;
         case 35:
            kind = 13;
            break;
         case 38:
            kind = 5;
            break;
         case 41:
            kind = 23;
            break;
         case 42:
            kind = 24;
            break;
         default:
            break;
         }

         if (kind != -1) {
            objectState[stateBase + 0] = kind;
            // Objects in motion categories 4 and 5 are listed so that updateObjects can step them
            // every frame.
            if (objectCategory[kind] == 4 || objectCategory[kind] == 5) {
               bumps.addElement(new Integer(d));
            }

            // A negative flag on a category-3 object is stored as its magnitude and sets mode 1.
            // moveObject then drives the object from bobAmount instead of bobInverse, so it swings
            // in the opposite phase.
            if (objectCategory[kind] == 3 && objectData[d + 1] < 0) {
               objectData[d + 1] = (byte)(-objectData[d + 1]);
               objectState[stateBase + 1] = 1;
               objectState[stateBase + 2] = 23040;
            }

            // Flag bit 8 on kind 21 starts the object fully extended (16 pixels) in the retracting
            // mode of category 7, shifting its cycle by half. The low three bits remain its
            // length.
            if (kind == 21 && (objectData[d + 1] & 8) > 0) {
               objectData[d + 1] &= 7;
               objectState[stateBase + 4] = 2048;
               objectState[stateBase + 1] = 2;
            }
         }
      }

      bumpIndices = new int[bumps.size()];

      for(int b = 0; b < bumps.size(); ++b) {
         bumpIndices[b] = ((Integer)bumps.elementAt(b)).intValue();
      }

      springPhysics = new int[springCount * 2];
      cannonState = new int[cannonCount * 3];
      saucerState = new int[saucerCount * 3];
   }

   /**
    * Releases cached resources at three cumulative levels. Mode 0 drops everything, including the
    * shared sprites; mode 1 drops zone data and the act map; mode 2 drops only the act map.
    * Setting zone or act to -1 forces loadLevel to reload the dropped parts.
    */
   public static void unloadResources(int mode) {
      if (mode == 0) {
         livesIcon = null;
         ringIcon = null;
         digitSprites = null;
         objectSprites = null;
         itemSprites = null;
         ringSprite = null;
         verticalSpriteA = null;
         verticalSpriteB = null;
         wheelSprite = null;
         spinSprites = null;
         initialized = false;
      }

      if (mode <= 1) {
         zoneSprites = null;
         tileSpriteIndex = null;
         tileData = null;
         tileLookup = null;
         tileHeights = null;
         movingSprites = null;
         enemySprites = null;
         objectTileMaps = null;
         objectTileWidths = null;
         objectTileHeights = null;
         pillarTop = null;
         pillarMid = null;
         pillarFill = null;
         pillarBase = null;
         platformCap = null;
         platformFill = null;
         platformRail = null;
         platformPartA = null;
         platformPartB = null;
         platformPartC = null;
         platformPartD = null;
         platformParts = null;
         zone = -1;
      }

      if (mode <= 2) {
         levelTiles = null;
         act = -1;
      }

      System.gc();
   }

   /**
    * Drops all per-act object arrays and requests a collection after each one. It also resets
    * gameState to 0 and lastAct to -1, so the next loadLevel re-reads the objects and update
    * starts a new game.
    */
   public static void releaseObjects() {
      tileObjectStart = null;
      System.gc();
      tileObjectCount = null;
      System.gc();
      objectData = null;
      System.gc();
      dynamicObjects = null;
      System.gc();
      objectState = null;
      System.gc();
      springPhysics = null;
      System.gc();
      cannonState = null;
      System.gc();
      saucerState = null;
      System.gc();
      gameState = 0;
      lastAct = -1;
   }

   /**
    * Places the player for play. With restart (after a lost life), the object records are re-read,
    * so collected rings, broken boxes and defeated enemies come back while the checkpoint is kept.
    * Otherwise time-over and the checkpoint are cleared for a new act. Both paths restart the act
    * clock, reset the look offsets and recentre the camera.
    */
   private static void resetLevel(boolean restart) {
      sonicState = 0;
      if (restart) {
         // loading is raised around the reload so paint shows the loading card.
         loading = true;

         try {
            loadActObjects(zone, act);
         } catch (Exception ex) {
            ex.printStackTrace();
         }

         loading = false;
         levelStartTime = System.currentTimeMillis();
      } else {
         levelStartTime = System.currentTimeMillis();
         timeOver = false;
         checkpointIndex = 0;
         setState(0);
         snapToGround();
      }

      // placeSonic also clears rings, velocity, shield and invincibility.
      placeSonic();
      lookDelta = 0;
      lookAnchor = 0;
      lookOffset = 0;
      updateCamera();
      // Forces every HUD panel to redraw on the next paint.
      invalidateHud();
      AppContext.refreshInput();
      GameCanvas.handleCommand(3, 1 + zone * 2);
   }

   public static void invalidateHud() {
      hudDirty = true;
      livesDirty = true;
      ringsDirty = true;
      timeDirty = true;
      scoreDirty = true;
   }

   /**
    * Puts the player at the act's start cell or at the last checkpoint. For the start of zone 1
    * act 2 it reads pair (1·3+2)·2 = 10, which is cell (1, 12), or 2048 and 24576 in fixed units,
    * then snaps to the ground below.
    */
   private static void placeSonic() {
      resetSonic();
      int start;
      byte checkpointX;
      byte checkpointY;
      if (checkpointIndex == 0) {
         // Operator precedence makes this (zone·3 + act) << 1, the byte offset of the x,y pair.
         start = zone * 3 + act << 1;
         sonicX = startPositions[start];
         sonicY = startPositions[start + 1];
         sonicX <<= 11;
         sonicY <<= 11;
         setState(0);
         snapToGround();
      } else {
         checkpointX = objectData[checkpointIndex + 7];
         checkpointY = objectData[checkpointIndex + 8];
         // The shift applies to the whole sum: block column × 128 plus the in-block pixel offset,
         // then × 128 into fixed units.
         sonicX = (checkpointX << 7) + (objectData[checkpointIndex + 2] & 255) << 7;
         sonicY = (checkpointY << 7) + (objectData[checkpointIndex + 3] & 255) << 7;
         // The feet go below the checkpoint's top by the checkpoint sprite height plus 2 pixels.
         sonicY += itemSprites[4][0].height + 2 << 7;
         prevX = sonicX;
         prevY = sonicY - 2048;
         setState(0);
      }

   }

   /**
    * Acts only during play. It moves the clock start forward by the time spent away, so the act
    * timer skips it, and redraws the HUD.
    */
   public static void resume(long elapsed) {
      if (gameState == 2) {
         GameCanvas.handleCommand(3, 1 + zone * 2);
         levelStartTime += elapsed;
         invalidateHud();
      }
   }

   /**
    * Draws one frame. While loading it draws only the loading card. Otherwise the playfield is
    * drawn 25 pixels down inside a 128×110 clip in back-to-front order (background, chunks,
    * objects, enemies, player and overlays), then the scattered rings, then the HUD in screen
    * coordinates.
    */
   public static void paint(Graphics graphics) {
      if (loading) {
         AppContext.drawCard(graphics, zone, act + 1, false);
      } else {
         graphics.translate(0, 25);
         graphics.setClip(0, 0, 128, 110);
         drawBackground(graphics);
         drawTiles(graphics);
         // Player screen position in pixels. The sprite is drawn 13 pixels left of and 24 pixels
         // above the feet point.
         int screenX = (sonicX >> 7) - cameraX;
         int screenY = (sonicY >> 7) - cameraY;
         drawObjects(graphics);
         drawEnemies(graphics);
         int frame = Animator.currentFrame[playerSlot];
         if (gameState == 2) {
            boolean visible = true;
            // A door request from types 46 or 47 passes the area left of doorEndX, or right of
            // doorStartX, to fillArea before the player is drawn. With neither edge set, the
            // player is not drawn this frame.
            if (pendingDoor) {
               if (doorEndX != 0) {
                  AppContext.fillArea(graphics, 0, 0, doorEndX - cameraX, 110);
               } else if (doorStartX != 0) {
                  AppContext.fillArea(graphics, doorStartX - cameraX, 0, 128, 110);
               } else {
                  pendingDoor = false;
                  visible = false;
               }
            }

            // While hurt, the player is drawn only on even hurtTimer values, so the sprite blinks.
            if ((!hurt || (hurtTimer & 1) == 0) && visible) {
               Animator.frameSets[playerSlot][frame].drawCopy(graphics, screenX - 13, screenY + bobOffset - 24);
            }

            // The shield and invincibility overlays alternate between two frames on frameTick.
            if (bounceQueued && visible) {
               objectSprites[22][AppContext.frameTick & 1].drawCopy(graphics, screenX - 13, screenY + bobOffset - 24);
            }

            if (invincible && visible) {
               objectSprites[21][AppContext.frameTick & 1].drawCopy(graphics, screenX - 13, screenY + bobOffset - 24);
            }

            // The door request lasts one frame: it is cleared here and the full playfield clip is
            // restored, as after every fillArea call in this class.
            if (pendingDoor) {
               pendingDoor = false;
               doorStartX = 0;
               doorEndX = 0;
               graphics.setClip(0, 0, 128, 110);
            }
         } else if (gameState == 4 || gameState == 5) {
            drawResults(graphics);
         }

         if (projectileCount > 0) {
            drawScatteredRings(graphics);
         }

         graphics.translate(0, -25);
         drawHud(graphics);
         hudDirty = false;
      }
   }

   /**
    * Fills the playfield background. Zone 0 uses one colour. In other zones the boundary at
    * actHeights[act]·16 pixels splits the view: for example, boundary 400 with cameraY 350 gives
    * 50 rows of zone colour over the dark fill, and a camera top lower than 400 fills everything
    * dark.
    */
   private static void drawBackground(Graphics graphics) {
      if (zone != 0) {
         if (cameraY > actHeights[act] << 4) {
            graphics.setColor(2236962);
            graphics.fillRect(0, 0, 128, 110);
         } else if (cameraBottom < actHeights[act] << 4) {
            graphics.setColor(backgroundColors[zone][0]);
            graphics.fillRect(0, 0, 128, 110);
         } else {
            int splitY = (actHeights[act] << 4) - cameraY;
            graphics.setColor(backgroundColors[zone][0]);
            graphics.fillRect(0, 0, 128, splitY);
            graphics.setColor(2236962);
            graphics.fillRect(0, splitY, 128, 110 - splitY);
         }
      } else {
         graphics.setColor(backgroundColors[zone][0]);
         graphics.fillRect(0, 0, 128, 110);
      }
   }

   /**
    * Draws the visible map as 32×16 chunks, each made of two 16×16 zone sprites. It walks the
    * 128-pixel blocks and, inside each block, the chunk rows and columns; only the first block row
    * and column start part-way in. For example, cameraX 200 gives firstCol 1, subX 2 and
    * startDrawX -8, so chunk column 2 of block 1 is drawn at x -8.
    */
   private static void drawTiles(Graphics graphics) {
      int firstCol = cameraX >> 7;
      int firstRow = cameraY >> 7;
      int startSubX = cameraX >> 5;
      int startSubY = cameraY >> 4;
      int subX = startSubX % 4;
      int subY = startSubY % 8;
      int rightEdge = cameraX + 128 - 1;
      int bottomEdge = cameraY + 110 - 1;
      int lastCol = rightEdge >> 7;
      int lastRow = bottomEdge >> 7;
      int baseX = subX << 5;
      int baseY = subY << 4;
      int tileRowOffset = subY << 2;
      int startDrawX = -(cameraX % 32);
      int startDrawY = -(cameraY % 16);
      int drawX = startDrawX;
      int drawY = startDrawY;

      for(int row = firstRow; row <= lastRow; ++row) {
         int sx = subX;
         int sxBase = baseX;
         int tileBase = row * levelWidth;

         for(int col = firstCol; col <= lastCol; ++col) {
            // Byte offset of the first chunk to draw: the block's 32-byte group, plus 4 bytes per
            // chunk row, plus the starting column.
            int index = (levelTiles[tileBase + col] << 5) + tileRowOffset + sx;
            int py = drawY;

            for(int sy = subY; sy < 8; ++sy) {
               int px = drawX;

               for(int sxi = sx; sxi < 4; ++sxi) {
                  // The high bit is masked off before the id is used; 127 marks an empty chunk.
                  int id = tileData[index++] & 127;
                  // Past the right edge, the rest of this chunk row is skipped by moving index to
                  // the end of the row, which keeps index in step with the row stride.
                  if (px >= 128) {
                     index += 4 - sxi - 1;
                     break;
                  }

                  if (id != 127) {
                     int spriteSlot;
                     // Ids whose pair lies outside tileSpriteIndex are skipped.
                     if ((spriteSlot = id << 1) >= tileSpriteIndex.length || spriteSlot + 1 >= tileSpriteIndex.length) {
                        continue;
                     }

                     byte left = tileSpriteIndex[spriteSlot];
                     byte right = tileSpriteIndex[spriteSlot + 1];
                     if (left != -1) {
                        zoneSprites[left].drawCopy(graphics, px, py);
                     }

                     if (right != -1) {
                        zoneSprites[right].drawCopy(graphics, px + 16, py);
                     }
                  }

                  px += 32;
               }

               py += 16;
               if (py >= 110) {
                  break;
               }

               // Each row consumed 4 − sx bytes, so adding sx moves index to the starting column
               // of the next row.
               index += sx;
            }

            // The first block column starts baseX pixels in, so the next block begins 128 − baseX
            // pixels further right. Later blocks are drawn whole.
            drawX += 128 - sxBase;
            sxBase = 0;
            sx = 0;
         }

         drawX = startDrawX;
         // Rows work the same way: only the first block row starts at chunk row subY.
         drawY += 128 - baseY;
         tileRowOffset = 0;
         subY = 0;
         baseY = 0;
      }

   }

   /**
    * Draws the object records of the visible blocks plus one more block to the left and one above.
    * Records keep offsets of up to 255 pixels, so they can reach into the next block. Each block's
    * screen origin is passed to drawTileObjects.
    */
   private static void drawObjects(Graphics graphics) {
      int firstCol = cameraX >> 7;
      int firstRow = cameraY >> 7;
      int lastCol = cameraRight >> 7;
      int lastRow = cameraBottom >> 7;
      int startX = -(cameraX % 128);
      int startY = -(cameraY % 128);
      if (firstCol > 0) {
         --firstCol;
         startX -= 128;
      }

      if (firstRow > 0) {
         --firstRow;
         startY -= 128;
      }

      int rowStartX = startX;

      for(int row = firstRow; row <= lastRow; ++row) {
         int index = row * levelWidth + firstCol;

         for(int col = firstCol; col <= lastCol; ++col) {
            drawTileObjects(graphics, index, startX, startY);
            startX += 128;
            ++index;
         }

         startX = rowStartX;
         startY += 128;
      }

   }

   /**
    * Draws the records of one block at screen origin (x, y), by type, and skips removed records
    * (negative type). Byte 4 is the state, byte 5 is the state-array index or a counter, and the
    * offsets in bytes 2 and 3 are read unsigned.
    */
   private static void drawTileObjects(Graphics graphics, int tileIndex, int x, int y) {
      if (tileIndex < tileObjectStart.length) {
         byte count = tileObjectCount[tileIndex];
         int entry = tileObjectStart[tileIndex];
         int m = 0;

         while(m < count) {
            byte type;
            if ((type = objectData[entry + 0]) >= 0) {
               byte flags = objectData[entry + 1];
               byte state = objectData[entry + 4];
               byte slot = objectData[entry + 5];
               int px = x + (objectData[entry + 2] & 255);
               int py = y + (objectData[entry + 3] & 255);
               switch(type) {
               // Row of rings: each flag bit places a ring 12 pixels further right, and 0 means
               // all three. For example, flags 5 gives rings at 0 and 24.
               case 0:
                  {
                     if (flags == 0) {
                        flags = 7;
                     }

                     int frameSlot = Animator.currentFrame[ringSlot];
                     int bits = flags;

                     while(bits > 0) {
                        if ((bits & 1) > 0) {
                           itemSprites[6][frameSlot].drawCopy(graphics, px, py);
                        }

                        bits >>= 1;
                        px += 12;
                     }
                     break;
                  }
               // Same as type 0, but each bit steps 12 pixels down.
               case 1:
                  {
                     if (flags == 0) {
                        flags = 7;
                     }

                     int frameSlot = Animator.currentFrame[ringSlot];
                     int bits = flags;

                     while(bits > 0) {
                        if ((bits & 1) > 0) {
                           itemSprites[6][frameSlot].drawCopy(graphics, px, py);
                        }

                        bits >>= 1;
                        py += 12;
                     }
                     break;
                  }
               // Item box. States 0 and 1 draw the box with its contents blinking through
               // dropSlot; other states draw the broken box. In state 0, byte 5 counts down
               // through bobTable to raise the box after a hit from below.
               case 2:
                  if (state != 0 && state != 1) {
                     itemSprites[2][0].drawCopy(graphics, px, py);
                  } else {
                     if (state == 0 && objectData[entry + 5] > 0) {
                        py -= bobTable[objectData[entry + 5]];
                     }

                     itemSprites[1][0].drawCopy(graphics, px, py);
                     if (Animator.currentFrame[dropSlot] == 0) {
                        itemSprites[3][0].drawCopy(graphics, px, py);
                     } else {
                        itemSprites[1][1 + flags].drawCopy(graphics, px, py);
                     }
                  }

                  // Redraws the cover scenery over the box, then in states 3 and 4 draws the item
                  // icon rising byte 5 pixels above the box, or held 28 pixels above it.
                  drawCoverTiles(graphics, entry);
                  if (state == 3) {
                     itemSprites[1][1 + flags].drawCopy(graphics, px, py - slot);
                  } else if (state == 4) {
                     itemSprites[1][1 + flags].drawCopy(graphics, px, py - 28);
                  }
                  break;
               case 3:
                  {
                     int lift = 0;
                     int count3 = 3;
                     // Strip length in 8-pixel pieces: -1 gives 17, -2 gives 20, and otherwise the
                     // low two bits are used, or 3 when they are 0. Bit 4 sinks the strip by
                     // objectState[4], and the filled height shrinks by the same amount.
                     if (flags == -1) {
                        count3 = 17;
                     } else if (flags == -2) {
                        count3 = 20;
                     } else {
                        if ((flags & 3) > 0) {
                           count3 = flags & 3;
                        }

                        if ((flags & 4) > 0) {
                           int stateBase = objectData[entry + 5] * 7;
                           lift = objectState[stateBase + 4] >> 7;
                           py += lift;
                        }
                     }

                     AppContext.fillArea(graphics, px, py, count3 * 8, 16 - lift);

                     for(int i = 0; i < count3; ++i) {
                        ringSprite.drawCopy(graphics, px, py);
                        px += 8;
                     }

                     graphics.setClip(0, 0, 128, 110);
                     break;
                  }
               case 4:
                  // Launcher, with the cover scenery drawn over it.
                  itemSprites[7][0].drawCopy(graphics, px, py);
                  drawCoverTiles(graphics, entry);
                  break;
               case 5:
                  drawPlatform(graphics, entry, px, py);
                  break;
               case 6:
                  enemySprites[0][0].drawCopy(graphics, px, py);
                  break;
               case 7:
               case 17:
               case 20:
               case 21:
               case 22:
               case 23:
               case 24:
               case 25:
               case 29:
               case 30:
               case 31:
               case 35:
               case 38:
               case 41:
               case 42:
                  // Tile-map platforms are hidden in state 2.
                  if (state != 2) {
                     drawPlatform(graphics, entry, px, py);
                  }
                  break;
               case 8:
                  // Checkpoint. Once touched (state 1), an overlay sprite is added.
                  itemSprites[4][0].drawCopy(graphics, px, py);
                  if (state == 1) {
                     itemSprites[5][0].drawCopy(graphics, px, py);
                  }
                  break;
               case 9:
                  // End marker. Its sprite changes once the player passes it (state 1).
                  if (state == 1) {
                     itemSprites[10][0].drawCopy(graphics, px, py);
                  } else {
                     itemSprites[9][0].drawCopy(graphics, px, py);
                  }
                  break;
               case 11:
                  // Breakable 32×32 wall built from zone sprite 0, hidden once broken (state 2).
                  if (state != 2) {
                     zoneSprites[0].drawCopy(graphics, px, py);
                     zoneSprites[0].drawCopy(graphics, px, py + 16);
                     zoneSprites[0].drawCopy(graphics, px + 16, py);
                     zoneSprites[0].drawCopy(graphics, px + 16, py + 16);
                     AppContext.fillArea(graphics, px + 3, py, 13, 32);
                     zoneSprites[0].drawCopy(graphics, px + 3, py);
                     zoneSprites[0].drawCopy(graphics, px + 3, py + 16);
                     graphics.setClip(0, 0, 128, 110);
                  }
                  break;
               case 12:
                  {
                     // Wave strip: 16 pieces 8 pixels apart across 128 pixels, each lowered by
                     // height · sin(angle), with the angle taken from the scrolling phase. Phase
                     // steps 0, 4 and 8 map to 0, 22 and 45 degrees and fold back past 90, so with
                     // scrollPhase 0 the second piece sits about 0.37 of the height lower.
                     short height12 = itemSprites[0][0].height;
                     AppContext.fillArea(graphics, px, py, 128, height12);
                     py += 4;
                     int angleBase = scrollPhase;
                     int endX = px + 128;

                     for(int x12 = px; x12 < endX; x12 += 8) {
                        int angleStep = angleBase % 32;
                        angleBase += 4;
                        int angle;
                        if ((angle = 180 * angleStep / 32) > 90) {
                           angle = 180 - angle;
                        }

                        int lift = height12 * sinTable[angle] >> 10;
                        itemSprites[0][0].drawCopy(graphics, x12, py + lift);
                     }

                     graphics.setClip(0, 0, 128, 110);
                     break;
                  }
               case 15:
                  itemSprites[8][0].drawCopy(graphics, px, py);
                  break;
               case 16:
                  {
                     // Hidden while waiting (state 0). While moving it is drawn springPhysics[0]
                     // pixels below its origin, with sprite set 0 while falling and set 1 while
                     // rising.
                     if (objectData[entry + 4] == 0) {
                        break;
                     }

                     int springBase = objectData[entry + 5] * 2;
                     int springY = py + (springPhysics[springBase + 0] >> 7);
                     int springSet = springPhysics[springBase + 1] > 0 ? 0 : 1;
                     int length = enemySprites[springSet].length;
                     enemySprites[springSet][AppContext.frameTick % length].drawCopy(graphics, px, springY);
                     break;
                  }
               case 18:
                  {
                     int shift18 = 0;
                     int count18 = 3;
                     // Horizontal sliding strip. It uses the same length rule as type 3 and slides
                     // right by objectState[4] when bit 4 is set.
                     if ((flags & 3) > 0) {
                        count18 = flags & 3;
                     }

                     if ((flags & 4) > 0) {
                        int stateBase = objectData[entry + 5] * 7;
                        shift18 = objectState[stateBase + 4] >> 7;
                        px += shift18;
                     }

                     AppContext.fillArea(graphics, px, py, 16 - shift18, count18 * 8);

                     for(int i = 0; i < count18; ++i) {
                        verticalSpriteA.drawCopy(graphics, px, py);
                        py += 8;
                     }

                     graphics.setClip(0, 0, 128, 110);
                     break;
                  }
               case 19:
                  {
                     // Mirror of type 18: the fill stays at the origin and the pieces slide left.
                     int count19 = 3;
                     if ((flags & 3) > 0) {
                        count19 = flags & 3;
                     }

                     AppContext.fillArea(graphics, px, py, 16, count19 * 8);
                     if ((flags & 4) > 0) {
                        int stateBase = objectData[entry + 5] * 7;
                        px -= objectState[stateBase + 4] >> 7;
                     }

                     for(int i = 0; i < count19; ++i) {
                        verticalSpriteB.drawCopy(graphics, px, py);
                        py += 8;
                     }

                     graphics.setClip(0, 0, 128, 110);
                     break;
                  }
               case 26:
               case 44:
                  {
                     int stateBase = objectData[entry + 5] * 7;
                     // Pillars are drawn lowered by their motion offset.
                     drawPillar(graphics, px, py + (objectState[stateBase + 4] >> 7));
                     break;
                  }
               case 27:
                  {
                     int stateBase = objectData[entry + 5] * 7;
                     // Lifts: type 27 uses the wide body, 28 the single column and 33 the tall
                     // body, with the shaft extent taken from objectState[4].
                     drawLift(graphics, px, py, objectState[stateBase + 4] >> 7, 1);
                     break;
                  }
               case 28:
                  {
                     int stateBase = objectData[entry + 5] * 7;
                     drawLift(graphics, px, py, objectState[stateBase + 4] >> 7, 0);
                     break;
                  }
               case 32:
               case 43:
                  {
                     // Platform with a side fill. When |flags| equals objectSize[13] (32), or for
                     // type 43, a 32×16 area on one side is filled; type and flag sign choose the
                     // side.
                     int size13 = objectSize[13];
                     boolean drawn = false;
                     if (flags == size13 || flags == -size13 || type == 43) {
                        drawn = true;
                        if (type == 32 && flags < 0 || type == 43 && flags > 0) {
                           AppContext.fillArea(graphics, px, py, size13, 16);
                        } else if (type == 32 && flags > 0) {
                           AppContext.fillArea(graphics, px + 32, py, size13, 16);
                        } else {
                           AppContext.fillArea(graphics, px - 32 + 1, py, size13, 16);
                        }
                     }

                     if (state != 2) {
                        drawPlatform(graphics, entry, px, py);
                     }

                     if (drawn) {
                        graphics.setClip(0, 0, 128, 110);
                     }
                     break;
                  }
               case 33:
                  {
                     int stateBase = objectData[entry + 5] * 7;
                     drawLift(graphics, px, py, objectState[stateBase + 4] >> 7, 2);
                     break;
                  }
               case 34:
               case 36:
                  {
                     // Cannon. Nothing is drawn until it is armed (state 1) and its countdown has
                     // run out. Then the strip between the muzzle and the range is filled and the
                     // shot is drawn at its offset; type 36 shoots vertically and 34 horizontally.
                     if (objectData[entry + 4] == 0) {
                        break;
                     }

                     int cannonBase = objectData[entry + 5] * 3;
                     if (cannonState[cannonBase + 0] > 0) {
                        break;
                     }

                     int offX = cannonState[cannonBase + 1] >> 7;
                     int offY = cannonState[cannonBase + 2] >> 7;
                     // Range in pixels, from the flag byte read unsigned.
                     int scaled = 100 * (flags & 255) / 100;
                     Sprite shot;
                     if (type == 36) {
                        int length = enemySprites[0].length;
                        shot = enemySprites[0][AppContext.frameTick % length];
                        AppContext.fillArea(graphics, px, py + shot.height, shot.width, scaled - shot.height);
                     } else {
                        int length = enemySprites[2].length;
                        shot = enemySprites[2][AppContext.frameTick % length];
                        AppContext.fillArea(graphics, px + shot.width, py, scaled - shot.width, shot.height);
                     }

                     shot.drawCopy(graphics, px + offX, py + offY);
                     graphics.setClip(0, 0, 128, 110);
                     break;
                  }
               case 37:
                  {
                     // Column, hidden in state 0. Otherwise its top sits 110 pixels above the
                     // origin plus saucerState[1], and middle pieces repeat down to the bottom
                     // cap.
                     if (objectData[entry + 4] == 0) {
                        break;
                     }

                     Sprite capLeft = enemySprites[14][0];
                     Sprite capMid = enemySprites[15][0];
                     Sprite capRight = enemySprites[18][0];
                     AppContext.fillArea(graphics, px, py + capLeft.height, 32, 180);
                     int saucerBase = objectData[entry + 5] * 3;
                     int top;
                     // 110 pixels in fixed units is 14080, so an offset of 0 places the top 110
                     // pixels above the origin.
                     int bottom = (top = py + (saucerState[saucerBase + 1] - 14080 >> 7)) + 110 - capLeft.height;
                     enemySprites[16][0].drawCopy(graphics, px, top);
                     enemySprites[19][0].drawCopy(graphics, px + 16, top);

                     int yy;
                     for(yy = top + enemySprites[16][0].height; yy < bottom; yy += capMid.height) {
                        capMid.drawCopy(graphics, px, yy);
                        capRight.drawCopy(graphics, px + 16, yy);
                     }

                     capLeft.drawCopy(graphics, px, yy);
                     enemySprites[17][0].drawCopy(graphics, px + 16, yy);
                     graphics.setClip(0, 0, 128, 110);
                     break;
                  }
               case 46:
               case 47:
                  {
                     // Types 46 and 47 draw the fixed chunk ids 2 and 3.
                     int pair = (type == 46 ? 2 : 3) << 1;
                     byte leftSprite = tileSpriteIndex[pair];
                     byte rightSprite = tileSpriteIndex[pair + 1];
                     zoneSprites[leftSprite].drawCopy(graphics, px, py);
                     zoneSprites[rightSprite].drawCopy(graphics, px + 16, py);
                     break;
                  }
               default:
                  break;
               }
            }

            ++m;
            entry += 9;
         }

      }
   }

   /**
    * Draws every active enemy slot from its Animator frame at its screen position. A type-2 enemy
    * in attack sub-state 4 also draws two projectiles, mirrored about its centre by [7]
    * horizontally and dropped by [8].
    */
   private static void drawEnemies(Graphics graphics) {
      for(int d = 0; d < dynamicObjects.length; d += 11) {
         int kind;
         if ((kind = dynamicObjects[d + 0]) != -1) {
            int worldX = dynamicObjects[d + 2];
            int worldY = dynamicObjects[d + 3];
            int pixelX = worldX >> 7;
            int pixelY = worldY >> 7;
            int screenX = pixelX - cameraX;
            int screenY = pixelY - cameraY;
            int spriteSlot = dynamicObjects[d + 9];
            int frame = Animator.currentFrame[spriteSlot];
            Sprite sprite = Animator.frameSets[spriteSlot][frame];
            switch(kind) {
            case 0:
            case 1:
            case 3:
            case 4:
               sprite.drawCopy(graphics, screenX, screenY);
               break;
            case 2:
               sprite.drawCopy(graphics, screenX, screenY);
               if (dynamicObjects[d + 6] == 4) {
                  Sprite wing;
                  // Positions stay in fixed units until the offsets are applied and are then
                  // converted to pixels; baseX is the enemy's horizontal centre.
                  int wingWidth = (wing = spinSprites[3][flipParity]).width << 7;
                  int baseX = worldX + (sprite.width << 6);
                  int offX = dynamicObjects[d + 7];
                  int offY = dynamicObjects[d + 8];
                  int wx = baseX - offX - (wingWidth >> 1) >> 7;
                  int wy = worldY + offY >> 7;
                  int sx1 = wx - cameraX;
                  int sy1 = wy - cameraY;
                  wing.drawCopy(graphics, sx1, sy1);
                  wing.drawCopy(graphics, (baseX + offX - (wingWidth >> 1) >> 7) - cameraX, sy1);
               }
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * Draws an object from its tile map, chosen through objectState[0] and objectTypeMap. Kinds 1
    * and 2 collapse as a staircase in state 1, and the ridden kind-0 platform sags per half chunk.
    * All other kinds are drawn offset by objectState[3] and [4], and kinds 14 and 24 add a chain
    * when active.
    */
   private static void drawPlatform(Graphics graphics, int entry, int x, int y) {
      int stateBase = objectData[entry + 5] * 7;
      int typeId = objectState[stateBase + 0];
      int mapIndex = objectTypeMap[typeId];
      byte[] tileMap = objectTileMaps[mapIndex];
      byte mapWidth = objectTileWidths[mapIndex];
      byte mapHeight = objectTileHeights[mapIndex];
      int row;
      int col;
      if (typeId == 1 && objectData[entry + 4] == 1) {
         // Collapse from the right: each 16-pixel half is drawn 8·n pixels above the previous one
         // (n counting halves), never above the row's top. With extent 64 the halves sit 64, 56,
         // 40, 16 and 0 pixels below the top.
         int extent = objectState[stateBase + 4] >> 7;

         for(row = mapHeight - 1; row >= 0; --row) {
            int startX = x + mapWidth * 32 - 16;
            int topY = y + row * 16;
            int bottomY = y + extent + row * 16;
            int toggle = 0;

            for(col = mapWidth - 1; col >= 0; --col) {
               int tile = tileMap[row * mapWidth + col] << 1;
               byte leftTile = tileSpriteIndex[tile];
               byte rightTile = tileSpriteIndex[tile + 1];
               zoneSprites[rightTile].drawCopy(graphics, startX, bottomY);
               ++toggle;
               int upY;
               if ((upY = bottomY - 8 * toggle) < topY) {
                  upY = topY;
               }

               startX -= 16;
               zoneSprites[leftTile].drawCopy(graphics, startX, upY);
               ++toggle;
               if ((bottomY = upY - 8 * toggle) < topY) {
                  bottomY = topY;
               }

               startX -= 16;
            }
         }

      } else if (typeId == 2 && objectData[entry + 4] == 1) {
         // Mirror of the kind-1 case, collapsing from the left.
         int extent = objectState[stateBase + 4] >> 7;

         for(row = mapHeight - 1; row >= 0; --row) {
            int startX = x;
            int topY = y + row * 16;
            int bottomY = y + extent + row * 16;
            int toggle = 0;

            for(col = 0; col < mapWidth; ++col) {
               int tile = tileMap[row * mapWidth + col] << 1;
               byte leftTile = tileSpriteIndex[tile];
               byte rightTile = tileSpriteIndex[tile + 1];
               zoneSprites[leftTile].drawCopy(graphics, startX, bottomY);
               ++toggle;
               int upY;
               if ((upY = bottomY - 8 * toggle) < topY) {
                  upY = topY;
               }

               startX += 16;
               zoneSprites[rightTile].drawCopy(graphics, startX, upY);
               ++toggle;
               if ((bottomY = upY - 8 * toggle) < topY) {
                  bottomY = topY;
               }

               startX += 16;
            }
         }

      } else if (typeId == 0 && entry == riddenObject) {
         // Ridden sagging platform: each half chunk is lowered by its deformOffsets entry. Since
         // there are six entries, the map can be at most three chunks wide.
         int idx = 0;
         int rowY = y;

         for(int rowsLeft = mapHeight; --rowsLeft >= 0; rowY += 16) {
            int cx = x;
            int colsLeft = mapWidth;
            int mx1 = 0;

            while(--colsLeft >= 0) {
               int tile = tileMap[idx++] << 1;
               byte leftTile = tileSpriteIndex[tile];
               byte rightTile = tileSpriteIndex[tile + 1];
               zoneSprites[leftTile].drawCopy(graphics, cx, rowY + deformOffsets[mx1]);
               zoneSprites[rightTile].drawCopy(graphics, cx + 16, rowY + deformOffsets[mx1 + 1]);
               cx += 32;
               mx1 += 2;
            }
         }

      } else {
         // General case: the offsets come from objectState in fixed units.
         int baseX = x + (objectState[stateBase + 3] >> 7);
         int baseY = y + (objectState[stateBase + 4] >> 7);
         int ti = 0;
         int drawY = baseY;
         int rowsRemaining = mapHeight;

         while(true) {
            if (--rowsRemaining < 0) {
               // After the rows, an active chain kind draws links every chainStep pixels, from
               // half a link left of the origin up to the current span in objectState[2], animated
               // by frameTick. A last link is added at the span until the span nears the full
               // width.
               if ((typeId == 14 || typeId == 24) && objectData[entry + 4] == 1) {
                  int span = objectState[stateBase + 2] >> 7;
                  int length = enemySprites[0].length;
                  int chainY = baseY - (chainHeight >> 1);
                  Sprite last = null;
                  int chainIdx = 0;

                  for(int link = -(chainStep >> 1); link < span - 1; link += chainStep) {
                     (last = enemySprites[0][(chainIdx++ + AppContext.frameTick) % length]).drawCopy(graphics, baseX + link, chainY);
                  }

                  if (span < objectSize[typeId] - 2) {
                     last.drawCopy(graphics, baseX + span, chainY);
                  }
               }

               return;
            }

            int drawX = baseX;

            for(int colsRemaining = mapWidth; --colsRemaining >= 0; drawX += 32) {
               int tile = tileMap[ti++] << 1;
               byte leftTile = tileSpriteIndex[tile];
               byte rightTile = tileSpriteIndex[tile + 1];
               zoneSprites[leftTile].drawCopy(graphics, drawX, drawY);
               zoneSprites[rightTile].drawCopy(graphics, drawX + 16, drawY);
            }

            drawY += 16;
         }
      }
   }

   /**
    * Draws a 32-pixel-wide pillar: a top pair, as many middle rows as fit in 72 pixels minus two
    * top heights, and a base pair. An 8-pixel top and middle give 7 middle rows.
    */
   private static void drawPillar(Graphics graphics, int x, int y) {
      short stepH = pillarMid.height;
      int count = (72 - (pillarTop.height << 1)) / stepH;
      pillarTop.drawCopy(graphics, x, y);
      pillarTop.drawCopy(graphics, x + 16, y);
      int yy = y + enemySprites[3][0].height;

      for(int i = 0; i < count; ++i) {
         pillarMid.drawCopy(graphics, x, yy);
         pillarFill.drawCopy(graphics, x + 16, yy);
         yy += stepH;
      }

      pillarBase.drawCopy(graphics, x, yy);
      pillarBase.drawCopy(graphics, x + 16, yy);
   }

   /**
    * Draws a lift: a shaft of repeated fill pieces extent pixels long below the cap, then the cap,
    * rail and body. Mode 0 has a four-part single-column body. Modes 1 and 2 shift the shaft by
    * platformLeft or platformRight and build the body from the platformCols or platformRows part
    * counts, with 6 or 5 wheels spaced platformStepX or platformStepY apart.
    */
   private static void drawLift(Graphics graphics, int x, int y, int extent, int mode) {
      int[] counts = null;
      int startOffset = 0;
      int stepX = 0;
      int repeats = 0;
      if (mode == 1) {
         counts = platformCols;
         startOffset = platformLeft;
         stepX = platformStepX;
         repeats = 6;
      } else if (mode == 2) {
         counts = platformRows;
         startOffset = platformRight;
         stepX = platformStepY;
         repeats = 5;
      }

      short fillHeight = platformFill.height;
      if (mode > 0) {
         x += startOffset;
      }

      AppContext.fillArea(graphics, x, y + platformCap.height, platformCap.width, extent);
      int fillY = y + platformCap.height + extent;

      // Fill pieces are stacked upward from the shaft bottom, and the full clip is restored before
      // the cap is drawn over the shaft top.
      while(fillY > y + platformCap.height) {
         fillY -= fillHeight;
         platformFill.drawCopy(graphics, x, fillY);
      }

      graphics.setClip(0, 0, 128, 110);
      platformCap.drawCopy(graphics, x, y);
      int railY = y + (platformCap.height + extent);
      platformRail.drawCopy(graphics, x, railY);
      int bodyY = railY + platformRail.height;
      if (mode == 0) {
         platformPartA.drawCopy(graphics, x, bodyY);
         int partBx = x + platformPartA.width;
         platformPartB.drawCopy(graphics, partBx, bodyY);
         int partCx = partBx + platformPartB.width;
         platformPartC.drawCopy(graphics, partCx, bodyY);
         int partDx = partCx + platformPartC.width;
         platformPartD.drawCopy(graphics, partDx, bodyY);
      } else {
         int halfW = wheelSprite.width >> 1;
         int cursor;
         // cursor returns to the body's left edge. Each wheel is drawn centred on stepPos, which
         // starts one spacing minus half a wheel in.
         int stepPos = (cursor = x - startOffset) + stepX - halfW;

         for(int r = 0; r < counts.length; ++r) {
            for(int c = 0; c < counts[r]; ++c) {
               Sprite part;
               (part = platformParts[r]).drawCopy(graphics, cursor, bodyY);
               cursor += part.width;
            }
         }

         int wheelY = bodyY + platformParts[0].height;

         for(int w = 0; w < repeats; ++w) {
            wheelSprite.drawCopy(graphics, stepPos - halfW, wheelY);
            stepPos += stepX;
         }
      }

   }

   /**
    * When the cell under the object's origin holds slot 44, redraws the 2×2 scenery group over the
    * object, so the object appears behind it. Zone sprites 44, 46, 45 and 47 are the top-left,
    * top-right, bottom-left and bottom-right quarters.
    */
   private static void drawCoverTiles(Graphics graphics, int entry) {
      int tileX = (objectData[entry + 7] << 7) + (objectData[entry + 2] & 255);
      int tileY = (objectData[entry + 8] << 7) + (objectData[entry + 3] & 255);
      int cx = tileX >> 4;
      int cy = tileY >> 4;
      if (tileAt(cx, cy) == 44) {
         int screenX = (cx << 4) - cameraX;
         int screenY = (cy << 4) - cameraY;
         zoneSprites[44].drawCopy(graphics, screenX, screenY);
         zoneSprites[46].drawCopy(graphics, screenX + 16, screenY);
         zoneSprites[45].drawCopy(graphics, screenX, screenY + 16);
         zoneSprites[47].drawCopy(graphics, screenX + 16, screenY + 16);
      }

   }

   /**
    * Draws each scattered ring still in flight; collected or vanished rings have y set to 0.
    */
   private static void drawScatteredRings(Graphics graphics) {
      for(int p = 0; p <= projectileLast; p += 4) {
         int py;
         if ((py = projectiles[p + 1]) != 0) {
            int sx = (projectiles[p + 0] >> 7) - cameraX;
            int sy = (py >> 7) - cameraY;
            int frame = Animator.currentFrame[ringSlot];
            itemSprites[6][frame].drawCopy(graphics, sx, sy);
         }
      }

   }

   /**
    * Formats milliseconds as m:ss. For example, 599000 gives 599 seconds, shown as 9:59.
    */
   private static String formatTime(int millis) {
      int totalSeconds;
      int mins = (totalSeconds = millis / 10 / 100) / 60;
      int secs = totalSeconds - mins * 60;
      StringBuffer buffer;
      (buffer = new StringBuffer()).append(mins);
      buffer.append(':');
      if (secs < 10) {
         buffer.append(0);
      }

      buffer.append(secs);
      return buffer.toString();
   }

   /**
    * Draws digits 6 pixels apart. With RIGHT in align, the text is shifted left by its width minus
    * one so that it ends at x.
    */
   private static void drawNumber(Graphics graphics, String text, int x, int y, int align) {
      char[] chars = text.toCharArray();
      if ((align & Graphics.RIGHT) != 0) {
         x -= chars.length * 6 - 1;
      }

      for(int i = 0; i < chars.length; ++i) {
         char ch = chars[i];
         digitSprites[ch - 48].drawCopy(graphics, x, y);
         x += 6;
      }

   }

   /**
    * Paints a 64×25 striped panel whose lowest row is at bottom − 1, row by row from the bottom
    * up.
    */
   private static void drawHudPanel(Graphics graphics, int x, int bottom) {
      int color = Palette.hudColors[0];
      // XOR with the difference of the two colours swaps between them on each row.
      int step = Palette.hudColors[0] ^ Palette.hudColors[1];

      // alternates between the two palette colours line by line
      for(int line = bottom - 1; line >= bottom - 25; --line) {
         graphics.setColor(color);
         color ^= step;
         graphics.fillRect(x, line, 64, 1);
      }

   }

   /**
    * Repaints the HUD outside the playfield. Score and lives in the bottom strip are drawn every
    * frame; the ring count and clock in the top strip are drawn only when their flags are set.
    */
   private static void drawHud(Graphics graphics) {
      graphics.setClip(0, 0, 128, 160);
      drawHudPanel(graphics, 64, 160);
      drawNumber(graphics, (new StringBuffer()).append("").append(score).toString(), 122 - AppContext.scoreLabel.width - 6, 147, Graphics.RIGHT);
      graphics.setClip(0, 0, 128, 160);
      AppContext.scoreLabel.drawAnchored(graphics, 122, 154, Graphics.BOTTOM | Graphics.RIGHT);
      scoreDirty = false;
      if (ringsDirty) {
         graphics.setClip(0, 0, 128, 160);
         drawHudPanel(graphics, 0, 25);
         ringIcon.drawCopy(graphics, 6, 6);
         drawNumber(graphics, String.valueOf(rings), 6 + ringIcon.width + 5, 6, Graphics.TOP | Graphics.LEFT);
         ringsDirty = false;
      }

      graphics.setClip(0, 0, 128, 160);
      drawHudPanel(graphics, 0, 160);
      short livesWidth = livesIcon.width;
      livesIcon.drawCopy(graphics, 6, 154 - livesIcon.height);
      // Lives are never shown below 0.
      drawNumber(graphics, (new StringBuffer()).append("").append(Math.max(lives, 0)).toString(), 6 + livesWidth + 6, 147, Graphics.LEFT);
      livesDirty = false;
      if (timeDirty) {
         graphics.setClip(0, 0, 128, 160);
         drawHudPanel(graphics, 64, 25);
         String timeText;
         if (timeOver) {
            // After time over, the clock stays at 9:59.
            timeText = formatTime(599000);
         } else {
            timeText = formatTime((int)(System.currentTimeMillis() - levelStartTime));
         }

         drawNumber(graphics, timeText, 122, 6, Graphics.RIGHT);
         timeDirty = false;
      }

   }

   /**
    * Game over or time over shows one centred message. The results screen shows five lines centred
    * vertically; with a 12-pixel font they start at (110 − 60)/2 = 25. Score, time bonus and ring
    * bonus are right-aligned on the last three lines.
    */
   private static void drawResults(Graphics graphics) {
      graphics.setClip(0, 0, 128, 160);
      int y3;
      int lineY;
      int lineHeight;
      if (gameState == 4) {
         // Label 27 is used only for time over with lives remaining; otherwise label 28 is used.
         if (!timeOver || lives <= 0) {
            AppContext.drawLabel(graphics, AppContext.labels[28], 64, 55, Graphics.HCENTER | Graphics.TOP);
         } else {
            AppContext.drawLabel(graphics, AppContext.labels[27], 64, 55, Graphics.HCENTER | Graphics.TOP);
         }
      } else {
         lineY = 110 - GameCanvas.smallFont.getHeight() * 5 >> 1;
         lineHeight = GameCanvas.smallFont.getHeight();
         AppContext.drawLabel(graphics, AppContext.labels[26], 64, lineY, Graphics.HCENTER | Graphics.TOP);
         lineY += lineHeight;
         AppContext.drawLabel(graphics, (new StringBuffer()).append(AppContext.labels[32]).append(" ").append(act + 1).toString(), 64, lineY, Graphics.HCENTER | Graphics.TOP);
         lineY += lineHeight;
         y3 = lineY;
         AppContext.drawLabel(graphics, AppContext.labels[23], 10, y3, Graphics.TOP | Graphics.LEFT);
         lineY += lineHeight;
         AppContext.drawLabel(graphics, AppContext.labels[24], 10, lineY, Graphics.TOP | Graphics.LEFT);
         lineY += lineHeight;
         AppContext.drawLabel(graphics, AppContext.labels[25], 10, lineY, Graphics.TOP | Graphics.LEFT);
         AppContext.drawLabel(graphics, (new StringBuffer()).append("").append(score).toString(), 118, y3, Graphics.TOP | Graphics.RIGHT);
         y3 += lineHeight;
         AppContext.drawLabel(graphics, (new StringBuffer()).append("").append(timeBonus).toString(), 118, y3, Graphics.TOP | Graphics.RIGHT);
         y3 += lineHeight;
         AppContext.drawLabel(graphics, (new StringBuffer()).append("").append(ringBonus).toString(), 118, y3, Graphics.TOP | Graphics.RIGHT);
      }

   }

   /**
    * Switches the player's state and animation and restarts stateFrames. Right-facing rows are n
    * and left-facing rows n+10, except row 20 for dying. Once in state 12 (auto-run), no other
    * state is accepted. Exceptions from the Animator are ignored, so the state still changes.
    */
   private static void setState(int newState) {
      if (sonicState != 12) {
         try {
            switch(newState) {
            case 0:
               Animator.setFramesDelayed(playerSlot, objectSprites[facing == 1 ? 4 : 14], 1);
               break;
            case 1:
               Animator.setFramesDelayed(playerSlot, objectSprites[facing == 1 ? 5 : 15], 4);
               break;
            case 2:
               Animator.setFramesDelayed(playerSlot, objectSprites[facing == 1 ? 1 : 11], 1);
               break;
            case 3:
               Animator.setFramesDelayed(playerSlot, objectSprites[facing == 1 ? 0 : 10], 1);
               break;
            case 6:
               Animator.setFramesDelayed(playerSlot, objectSprites[facing == 1 ? 9 : 19], 1);
               break;
            case 7:
               Animator.setFramesDelayed(playerSlot, objectSprites[facing == 1 ? 6 : 16], 1);
               break;
            case 8:
               Animator.setFramesDelayed(playerSlot, objectSprites[facing == 1 ? 9 : 19], 1);
               break;
            case 9:
               Animator.setFramesDelayed(playerSlot, objectSprites[facing == 1 ? 3 : 13], 1);
               break;
            case 10:
               Animator.setFramesDelayed(playerSlot, objectSprites[facing == 1 ? 2 : 12], 1);
               break;
            case 11:
               Animator.setFramesDelayed(playerSlot, objectSprites[20], 1);
               break;
            default:
               break;
            }
         } catch (Exception ex) {
         }

         sonicState = newState;
         stateFrames = 0;
      }
   }

   /**
    * Reapplies the current state so the animation row matches the new direction.
    */
   private static void setFacing(int newFacing) {
      if (newFacing != facing) {
         facing = newFacing;
         setState(sonicState);
      }
   }

   /**
    * Runs the player for one frame. With autoControl the direction keys move the player freely.
    * Otherwise pressing left and right together cancels out, the jump keys start a jump from any
    * ground state, and the current state's handler updates speed, position and animation. Walking
    * and rolling switch state and call this method again, so the new state runs in the same frame.
    */
   private static void updateSonic() {
      if (!paused) {
         if (autoControl) {
            if (AppContext.isKeyHeld(1)) {
               sonicY -= walkStep;
            }

            if (AppContext.isKeyHeld(2)) {
               sonicY += walkStep;
            }

            if (AppContext.isKeyHeld(4)) {
               sonicX -= walkStep;
            }

            if (AppContext.isKeyHeld(8)) {
               sonicX += walkStep;
            }

         } else {
            prevX = sonicX;
            prevY = sonicY;
            bobOffset = 0;
            ++stateFrames;
            boolean leftHeld = AppContext.isKeyHeld(4);
            boolean rightHeld = AppContext.isKeyHeld(8);
            // Pressing both directions counts as pressing neither.
            if (leftHeld && rightHeld) {
               rightHeld = false;
               leftHeld = false;
            }

            // Direction cannot change during knockback.
            if (sonicState != 10) {
               if (leftHeld) {
                  setFacing(-1);
               }

               if (rightHeld) {
                  setFacing(1);
               }
            }

            if (sonicState < 7) {
               // Key 1 jumps straight up, key 256 jumps with a leftward nudge and key 512 with a
               // rightward one.
               if (AppContext.isKeyPressed(1)) {
                  jump(1);
                  return;
               }

               if (AppContext.isKeyPressed(256)) {
                  jump(0);
                  return;
               }

               if (AppContext.isKeyPressed(512)) {
                  jump(2);
                  return;
               }
            }

            switch(sonicState) {
            case 0:
               // State 0 falls through into the state-1 handling after the idle timer check.
               if (stateFrames >= 30) {
                  setState(1);
               }
            case 1:
               if (AppContext.isKeyHeld(16)) {
                  setState(3);
                  look(0);
               } else if (AppContext.isKeyHeld(2)) {
                  setState(2);
                  look(1);
               } else {
                  if (leftHeld) {
                     // Starts walking at startSpeed and re-enters the method to run state 5 in the
                     // same frame.
                     speed = -startSpeed;
                     setState(5);
                     updateSonic();
                     return;
                  }

                  if (rightHeld) {
                     speed = startSpeed;
                     setState(5);
                     updateSonic();
                     return;
                  }
               }
               break;
            case 2:
               if (AppContext.isKeyHeld(2)) {
                  look(1);
               } else {
                  setState(0);
               }
               break;
            case 3:
               if (AppContext.isKeyHeld(16)) {
                  look(0);
               } else {
                  setState(0);
               }
               break;
            case 5:
               {
                  if (AppContext.isKeyHeld(2)) {
                     setState(6);
                     updateSonic();
                     return;
                  }

                  // Moving right, or stopped while facing right: holding right adds 48, holding
                  // left brakes by 384, and no input slows by 48 until stopped. From startSpeed 12
                  // with right held, speed passes 1536 after 32 frames and is clamped to maxSpeed.
                  if (speed > 0 || speed == 0 && facing > 0) {
                     if (rightHeld) {
                        speed += 48;
                     } else if (leftHeld) {
                        speed -= 384;
                     } else {
                        speed -= 48;
                        if (speed <= 0) {
                           speed = 0;
                           setState(0);
                           return;
                        }
                     }

                     // Speed may stay above the cap only while speedUnlocked, and the unlock ends
                     // as soon as speed falls below maxSpeed.
                     if (!speedUnlocked) {
                        if (speed > maxSpeed) {
                           speed = maxSpeed;
                        }
                     } else if (speed < maxSpeed) {
                        speedUnlocked = false;
                     }
                  } else if (speed < 0 || speed == 0 && facing < 0) {
                     if (leftHeld) {
                        speed -= 48;
                     } else if (rightHeld) {
                        speed += 384;
                     } else {
                        speed += 48;
                        if (speed >= 0) {
                           speed = 0;
                           setState(0);
                           return;
                        }
                     }

                     if (!speedUnlocked) {
                        if (speed < -maxSpeed) {
                           speed = -maxSpeed;
                        }
                     } else if (speed > -maxSpeed) {
                        speedUnlocked = false;
                     }
                  }

                  // Chooses between the full-speed and the normal run rows.
                  if ((speed > 0 ? speed : -speed) >= maxSpeed) {
                     Animator.setFramesDelayed(playerSlot, objectSprites[facing == 1 ? 8 : 18], 1);
                  } else {
                     Animator.setFramesDelayed(playerSlot, objectSprites[facing == 1 ? 6 : 16], 1);
                  }

                  moveOnGround();
                  break;
               }
            case 6:
               {
                  boolean stop = false;
                  // Rolling slows by 48 per frame regardless of input and ends in the crouch or
                  // idle state.
                  if (speed > 0 || speed == 0 && facing > 0) {
                     speed -= 48;
                     if (speed <= 0) {
                        stop = true;
                     }
                  } else if (speed < 0 || speed == 0 && facing < 0) {
                     speed += 48;
                     if (speed >= 0) {
                        stop = true;
                     }
                  }

                  if (stop) {
                     speed = 0;
                     if (AppContext.isKeyHeld(2)) {
                        setState(2);
                     } else {
                        setState(0);
                     }
                  }

                  moveOnGround();
                  break;
               }
            case 9:
               // A launch turns into a fall at the top of the arc, then falls through to air
               // movement.
               if (velY > 0) {
                  setState(7);
                  Animator.frameDelays[playerSlot] = 2;
               }
            case 7:
            case 8:
            case 10:
               moveInAir();
               break;
            case 11:
               // The dying player falls with gravity 224. Once 15 pixels below the view, a
               // remaining life without time over restarts the act; otherwise the game-over
               // message starts.
               if ((sonicY >> 7) - 15 > cameraBottom) {
                  if (lives > 0 && !timeOver) {
                     gameState = 3;
                  } else {
                     deathTime = System.currentTimeMillis();
                     gameState = 4;
                  }
               }

               sonicY += velY;
               velY += 224;
               break;
            case 12:
               setFacing(1);
               if (sonicState == 12) {
                  speed += 48;
               }

               // Auto-run accelerates by 48 per frame until the player is one cell past the map's
               // right edge, which starts the results screen.
               if (speed >= maxSpeed) {
                  Animator.setFramesDelayed(playerSlot, objectSprites[8], 1);
               } else {
                  Animator.setFramesDelayed(playerSlot, objectSprites[6], 1);
               }

               moveOnGround();
               // (levelPixelWidth + 1) << 11 is one 16-pixel cell beyond the right edge.
               if (sonicX > levelPixelWidth + 1 << 11) {
                  deathTime = System.currentTimeMillis();
                  gameState = 5;
               }
               break;
            default:
               break;
            }

            if (sonicState != 5 && sonicState != 6) {
               Animator.advance(playerSlot);
            } else {
               // Moving states pick the frame by distance. spinPhase grows by the magnitude of
               // max(speed, 768) and wraps at 15·maxSpeed, so at speed 1536 the frame advances
               // once per tick and at 768 once every two ticks. Leftward speed is negative, so it
               // adds 768.
               int maxAbs = Math.max(speed, maxSpeed >> 1);
               spinPhase += Math.abs(maxAbs);
               spinPhase %= maxSpeed * 15;
               int seekIndex = spinPhase / maxSpeed;
               Animator.seekFrame(playerSlot, seekIndex);
            }

         }
      }
   }

   /**
    * Clears the player's transient state for a fresh start: shield, hurt, invincibility, scattered
    * rings, combo, rings, riding and motion. The player faces right afterwards.
    */
   private static void resetSonic() {
      bounceQueued = false;
      hurt = false;
      invincible = false;
      projectileCount = 0;
      bonusIndex = 0;
      setRings(0);
      speedUnlocked = false;
      riddenObject = -1;
      bobOffset = 0;
      prevX = sonicX;
      prevY = sonicY;
      velX = 0;
      velY = 0;
      speed = 0;
      setFacing(1);
   }

   /**
    * Moves the player along the ground by speed, one 16-pixel cell at a time, keeping the feet on
    * the slope surface and adjusting speed on sloped cells. At each cell boundary probeCollision
    * decides what happens next: with nothing under the feet the player falls, a wall stops it, and
    * ground continues into the next cell.
    */
   private static void moveOnGround() {
      if (riddenObject >= 0) {
         moveOnObject();
         return;
      }

      int tileX = sonicX >> 11;
      int tileY = sonicY >> 11;
      int localX = sonicX - (tileX << 11);
      int dir = speed > 0 ? 1 : -1;
      int remaining = speed * dir;
      // Distance to the cell edge in the travel direction: localX when going left, or up to the
      // last unit of the cell when going right.
      int step = speed < 0 ? localX : 2048 - (localX + 1);
      boolean keepGoing = true;

      while(keepGoing) {
         int slotIdx;
         int tileIdx;
         if ((tileIdx = tileIndexAt(slotIdx = tileAt(tileX, tileY))) == -1) {
            // When this cell has no solid shape, the search moves to the cell above if the feet
            // are exactly on its top line, otherwise to the cell below.
            if (sonicY - (tileY << 11) == 0) {
               --tileY;
               continue;
            }

            ++tileY;
            continue;
         }

         int tileTop = tileY << 11;
         byte[] slope = KeyMapper.slopeTables[tileIdx];
         int localXInSlope;
         if ((localXInSlope = sonicX - (tileX << 11)) >= 0 && localXInSlope < 2048) {
            // The feet snap to the slope height at this pixel column plus the slot's vertical
            // shift.
            sonicY = tileTop + (slope[localXInSlope >> 7] + tileHeights[slotIdx] << 7);
            int angle;
            // On sloped cells, angle + 90 decides. Facing right with it above 180, or facing left
            // with it below 180, scales speed by sin(angle + 90). Facing left above 180 subtracts
            // 24, and facing right below 180 adds 24. For example, angle 338 facing right gives
            // sin 68° ≈ 0.93, so 1536 becomes roughly 1420.
            if ((angle = tileAngles[tileIdx]) != 0) {
               angle += 90;
               if (angle > 180 && facing == 1 || angle < 180 && facing == -1) {
                  speed = sinOf(angle) * speed >> 10;
               } else if (angle > 180 && facing == -1) {
                  speed -= 24;
               } else if (angle < 180 && facing == 1) {
                  speed += 24;
               }
            }
         }

         if (remaining == 0) {
            return;
         }

         if (remaining > step) {
            sonicX += step * dir;
            int nextLocal = localXInSlope + step * dir;
            remaining -= step;
            sonicY = tileTop + (slope[nextLocal >> 7] + tileHeights[slotIdx] << 7);
            // -1 means nothing to stand on, so the player falls with the current speed. 0 means
            // blocked, so speed drops to 0. 1 means the next cell is walkable, so a full cell
            // becomes the next step.
            switch(probeCollision(sonicX, sonicY, dir, 0, true)) {
            case -1:
               sonicX += dir;
               velX = speed;
               velY = 224;
               if (sonicState == 6) {
                  setState(8);
               } else {
                  setState(7);
               }

               remaining = 0;
               keepGoing = false;
               break;
            case 0:
               speed = 0;
               remaining = 0;
               break;
            default:
               step = 2048;
               tileX += dir;
               break;
            }
         } else {
            sonicX += dir * remaining;
            remaining = 0;
         }

         // The feet may have moved into another cell row, so the row is recomputed for the next
         // pass.
         tileY = sonicY >> 11;
      }
   }

   private static void moveOnObject() {
      byte riddenType = objectData[riddenObject + 0];
      int baseX = (objectData[riddenObject + 2] & 255) + (objectData[riddenObject + 7] << 7) << 7;
      int baseY = (objectData[riddenObject + 3] & 255) + (objectData[riddenObject + 8] << 7) << 7;
      int extentX = -1;
      int stateKind;
      switch(riddenType) {
      case 6:
         extentX = 3328;
      case 2:
      case 4:
      case 15:
         stateKind = 22;
         break;
      case 3:
         {
            int count = 3;
            byte flagsB;
            if ((flagsB = objectData[riddenObject + 1]) == -1) {
               count = 17;
            } else {
               int low;
               if ((low = flagsB & 3) > 0) {
                  count = low;
               }
            }

            stateKind = 20;
            extentX = count * 8 << 7;
            break;
         }
      case 5:
         stateKind = 0;
         break;
      case 18:
      case 19:
         stateKind = 21;
         extentX = 2048;
         break;
      case 27:
      case 33:
         {
            int sb = objectData[riddenObject + 5] * 7;
            stateKind = objectState[sb + 0];
            baseX += objectState[sb + 3];
            baseY += objectState[sb + 4] + (platformCap.height << 7);
            break;
         }
      case 28:
         {
            int sb = objectData[riddenObject + 5] * 7;
            stateKind = objectState[sb + 0];
            baseX -= 512;
            baseX += objectState[sb + 3];
            baseY += objectState[sb + 4];
            break;
         }
      default:
         {
            int sb = objectData[riddenObject + 5] * 7;
            stateKind = objectState[sb + 0];
            baseX += objectState[sb + 3];
            baseY += objectState[sb + 4];
            break;
         }
      }

      if (extentX == -1) {
         extentX = objectSize[stateKind] << 7;
      }

      int dir = speed > 0 ? 1 : -1;
      int remaining = speed * dir;

      while(remaining > 0) {
         int tileX = sonicX >> 11;
         int localX = sonicX - (tileX << 11);
         int step = speed < 0 ? localX : 2048 - (localX + 1);
         if (remaining > step) {
            sonicX += step * dir;
            remaining -= step;
            switch(probeCollision(sonicX, sonicY, dir, 0, true)) {
            case 0:
               speed = 0;
               remaining = 0;
               break;
            case 1:
               sonicX += 128 * dir;
               riddenObject = -1;
               snapToGround();
               setState(5);
               break;
            default:
               sonicX += dir;
               --remaining;
               break;
            }
         } else {
            sonicX += dir * remaining;
            remaining = 0;
         }
      }

      if (sonicX >= baseX && sonicX <= baseX + extentX) {
         sonicY = baseY + groundHeightAt(stateKind, sonicX - baseX);
      } else {
         riddenObject = -1;
         velX = speed;
         velY = 224;
         if (sonicState == 6) {
            setState(8);
         } else {
            setState(7);
         }

      }
   }

   private static void jump(int kind) {
      short angleSample;
      if (riddenObject < 0) {
         int tx = sonicX >> 11;
         int ty = sonicY >> 11;
         int idxB;
         if ((idxB = tileIndexAt(tileAt(tx, ty))) == -1) {
            int below = tileAt(tx, ty + 1);
            idxB = tileLookup[below];
         }

         angleSample = tileAngles[idxB];
      } else {
         angleSample = tileAngles[0];
      }

      velX = (sinOf(angleSample) * 1664 >> 10) + speed;
      velY = -(cosOf(angleSample) * 1664 >> 10);
      if (kind == 0) {
         velX -= 96;
      } else if (kind == 2) {
         velX += 96;
      }

      riddenObject = -1;
      markAnchor();
      setState(8);
      moveInAir();
   }

   private static void moveInAir() {
      if (sonicY >= levelPixelHeight - 1 << 11) {
         hurtSonic(4);
         return;
      }

      boolean leftHeld = AppContext.isKeyHeld(4);
      boolean rightHeld = AppContext.isKeyHeld(8);
      if (leftHeld && rightHeld) {
         rightHeld = false;
         leftHeld = false;
      }

      if (AppContext.isKeyHeld(256) && !rightHeld) {
         leftHeld = true;
         setFacing(-1);
      } else if (AppContext.isKeyHeld(512) && !leftHeld) {
         rightHeld = true;
         setFacing(1);
      }

      if (sonicState != 10 && sonicState != 11) {
         if (sonicState != 9) {
            if (-896 <= velY) {
               AppContext.consumeKey(1);
               AppContext.consumeKey(256);
               AppContext.consumeKey(512);
            } else if (!AppContext.isKeyHeld(1) && !AppContext.isKeyHeld(256) && !AppContext.isKeyHeld(512)) {
               velY = -896;
            }
         }

         if (leftHeld) {
            if (velX == 0) {
               velX -= 192;
            } else {
               velX -= 96;
               if (velX > 0) {
                  velX -= 192;
               }
            }
         } else if (rightHeld) {
            if (velX == 0) {
               velX += 192;
            } else {
               velX += 96;
               if (velX < 0) {
                  velX += 192;
               }
            }
         }
      }

      if (velX > maxSpeed && !speedUnlocked) {
         velX = maxSpeed;
      }

      if (velX < -maxSpeed && !speedUnlocked) {
         velX = -maxSpeed;
      }

      int px = sonicX;
      int py = sonicY;
      if (velY < 0) {
         py -= 1920;
      }

      int tileX = px >> 11;
      int tileY = py >> 11;
      int localX = px - (tileX << 11);
      int localY = py - (tileY << 11);
      int stepX = velX <= 0 ? localX : 2048 - (localX + 1);
      int stepY = velY <= 0 ? localY : 2048 - (localY + 1);
      int dirX = velX == 0 ? 0 : (velX < 0 ? -1 : 1);
      int dirY = velY == 0 ? 0 : (velY < 0 ? -1 : 1);
      int absX = velX;
      int absY = velY;
      if (absX < 0) {
         absX = -absX;
      }

      if (absY < 0) {
         absY = -absY;
      }

      boolean landed = false;
      if (velY > 0 && probeSlope(sonicX, sonicY, 0, 0, 1, false) == 1) {
         landed = true;
      }

      while(absX > 0 || absY > 0) {
         if (landed) {
            boolean snapped = snapToGround();
            setState(5);
            if (snapped) {
               moveOnGround();
            }
            break;
         }

         if (absX <= stepX && absY <= stepY) {
            sonicX += absX * dirX;
            sonicY += absY * dirY;
            break;
         }

         int hitType;
         if (stepX * absY < stepY * absX) {
            int yShare = absX == 0 ? 0 : absY * stepX / absX;
            sonicX += stepX * dirX;
            sonicY += yShare * dirY;
            absX -= stepX;
            absY -= yShare;
            stepX = 2048;
            stepY -= yShare;
            if ((hitType = probeCollision(sonicX, sonicY, dirX, 0, false)) == 0) {
               absX = 0;
               velX = 0;
            } else if (hitType == 1) {
               sonicX += dirX;
               landed = true;
            }
         } else {
            int xShare = absY == 0 ? 0 : absX * stepY / absY;
            sonicX += xShare * dirX;
            sonicY += stepY * dirY;
            absX -= xShare;
            absY -= stepY;
            stepX -= xShare;
            stepY = 2048;
            if ((hitType = probeCollision(sonicX, sonicY, 0, dirY, false)) == 0) {
               absY = 0;
               velY = 0;
            } else if (hitType == 1) {
               sonicY += dirY;
               landed = true;
               speed = velX;
            }
         }
      }

      velY += 224;
   }

   private static boolean snapToGround() {
      int tileX = sonicX >> 11;
      int tileY = sonicY >> 11;
      int slotIdx;
      int tileIdx;
      if ((tileIdx = tileIndexAt(slotIdx = tileAt(tileX, tileY))) >= 0 && tileIdx < 10) {
         int localX = (sonicX >> 7) - (tileX << 4);
         sonicY = (tileY << 4) + (tileHeights[slotIdx] + KeyMapper.slopeTables[tileIdx][localX]) << 7;
         releaseAnchor();
         bonusIndex = 0;
         return true;
      } else {
         return false;
      }
   }

   private static void hurtSonic(int kind) {
      if (kind == 1) {
         hurt = false;
      }

      if (kind == 2) {
         hurt = false;
         invincible = false;
      }

      if (kind == 3 || kind == 4) {
         hurt = false;
         invincible = false;
         bounceQueued = false;
      }

      if (kind == 4) {
         setRings(0);
      }

      if (!invincible && !hurt) {
         if (bounceQueued) {
            bounceQueued = false;
            velX = -512 * facing;
            velY = -1024;
            hurt = true;
            hurtTimer = 35;
            setState(10);
            updateSonic();
            return;
         }

         bonusIndex = 0;
         if (rings == 0) {
            --lives;
            livesDirty = true;
            hudDirty = true;
            hurt = false;
            velX = 0;
            velY = -1360;
            setState(11);
         } else {
            int scatter;
            if ((scatter = rings) > 32) {
               scatter = 32;
            }

            projectileCount = scatter;
            projectileLast = (scatter - 1) * 4;
            int slotOut = 0;

            for(int i = 0; i < scatter; ++i) {
               int speedX;
               int groupIdx;
               if (i >= 16) {
                  speedX = 512;
                  groupIdx = i - 16;
               } else {
                  speedX = 1024;
                  groupIdx = i;
               }

               int angle = (groupIdx >> 1) * 2250 + 1125;
               if ((i & 1) == 1) {
                  angle = 36000 - angle;
               }

               int deg = angle / 100;
               int sx = sinTable[deg] * speedX >> 10;
               int sy = cosOf(deg) * speedX >> 10;
               projectiles[slotOut + 0] = sonicX - 128;
               projectiles[slotOut + 1] = sonicY - 1920;
               projectiles[slotOut + 2] = sx;
               projectiles[slotOut + 3] = -sy;
               slotOut += 4;
            }

            burstTimer = 60;
            riddenObject = -1;
            setRings(0);
            hurt = true;
            hurtTimer = 35;
            velX = -512 * facing;
            velY = -1024;
            setFacing(facing * -1);
            setState(10);
         }

         updateSonic();
      }
   }

   private static int tileAt(int tileX, int tileY) {
      if (tileX >= 0 && tileY >= 0 && tileY < levelPixelHeight) {
         if (tileX >= levelPixelWidth) {
            return tileAt(tileX - 2, tileY);
         } else {
            int cellX = tileX >> 3;
            int cellY = tileY >> 3;
            int cellIdx = cellX + levelWidth * cellY;
            int baseIdx = levelTiles[cellIdx] << 5;
            int subX = tileX - (cellX << 3);
            int subY = tileY - (cellY << 3);
            int half = subX & 1;
            byte tileId = tileData[baseIdx + (subX >> 1) + (subY << 2)];
            byte slotId = -1;
            if (tileId >= 0) {
               if ((tileId << 1) + half >= tileSpriteIndex.length) {
                  return -1;
               }

               if ((slotId = tileSpriteIndex[(tileId << 1) + half]) == 255) {
                  slotId = -1;
               }

               if (slotId == 127) {
                  slotId = -1;
               }
            }

            return slotId;
         }
      } else {
         return -2;
      }
   }

   private static int tileIndexAt(int tileId) {
      int result = tileId;
      if (tileId >= tileLookup.length) {
         result = -1;
      } else if (tileId >= 0) {
         result = tileLookup[tileId];
      }

      return result;
   }

   private static boolean isPassable(int neighbor, int slot) {
      boolean ok = true;
      switch(zone) {
      case 0:
         if (neighbor >= 0 && neighbor != 30 && neighbor != 34) {
            if (neighbor == 12) {
               ok = slot != 2 && slot != 3;
            }
            break;
         }

         ok = slot != 0;
         break;
      case 1:
         ok = neighbor >= 0 || tileIndexAt(slot) != 0;
         break;
      default:
         break;
      }

      return ok;
   }

   private static int probeCollision(int x, int y, int dx, int dy, boolean strict) {
      int nx = x + dx;
      int ny = y + dy;
      int result = -1;
      if (dy >= 0 && (result = probeSlope(nx, ny, dx, dy, 1, strict)) == 0) {
         return 0;
      } else {
         if (dy <= 0 && probeSlope(nx, ny, dx, dy, 0, strict) == 0) {
            return 0;
         } else {
            return result;
         }
      }
   }

   private static int probeSlope(int x, int y, int dx, int dy, int mode, boolean strict) {
      int tileX = x >> 7;
      int tileY = y >> 7;
      if (mode == 0) {
         if (dy == 0) {
            tileY -= 7;
         } else {
            tileY -= 15;
         }
      }

      int cellX = tileX >> 4;
      int cellY = tileY >> 4;
      int localX = tileX - (cellX << 4);
      int localY = tileY - (cellY << 4);
      int slotIdx;
      int tileIdx = tileIndexAt(slotIdx = tileAt(cellX, cellY));
      int result = -1;
      if (strict && mode == 1 && tileIdx == -1) {
         if (localY == 0) {
            int upSlot;
            int upTile;
            if ((upTile = tileIndexAt(upSlot = tileAt(cellX, cellY - 1))) >= 0 && upTile < 10 && tileHeights[upSlot] >= 0) {
               slotIdx = upSlot;
               tileIdx = upTile;
               localY += 16;
            }
         } else {
            int downSlot;
            int downTile;
            if ((downTile = tileIndexAt(downSlot = tileAt(cellX, cellY + 1))) >= 0 && downTile < 10 && tileHeights[downSlot] <= 0) {
               slotIdx = downSlot;
               tileIdx = downTile;
               localY -= 16;
            }
         }
      }

      if (tileIdx != -2) {
         if (tileIdx == -1) {
            if (!isPassable(tileAt(cellX - dx, cellY - dy), slotIdx)) {
               result = 0;
            }

            return result;
         }

         if (tileIdx >= 10) {
            return result;
         }

         int surface = KeyMapper.slopeTables[tileIdx][localX] + tileHeights[slotIdx];
         if (strict) {
            if (zone == 1 && tileIndexAt(tileAt(cellX, cellY - 1)) != -1) {
               return 0;
            }

            if (mode == 1) {
               return localY <= surface + 6 ? 1 : 0;
            }

            if (localY <= surface) {
               return result;
            }
         } else {
            if (zone == 1) {
               if (tileIndexAt(tileAt(cellX, cellY - 1)) != -1) {
                  return 0;
               }

               if (dy < 0 && tileIdx != -1) {
                  result = 0;
               }
            }

            if (mode != 1) {
               return result;
            }

            if (localY <= surface + 6 && velY > 0) {
               return 1;
            }

            if (velY <= 0 && zone != 1) {
               return result;
            }
         }
      }

      result = 0;
      return result;
   }

   private static void tryLandOnObject(int objIndex, int kind, int x, int y) {
      int px = x << 7;
      int py = y << 7;
      int span;
      switch(kind) {
      case 20:
         {
            int count = 3;
            byte flagsC;
            if ((flagsC = objectData[objIndex + 1]) == -1) {
               count = 17;
            } else {
               int low = flagsC & 3;
               if (low > 0) {
                  count = low;
               }
            }

            span = count * 8 << 7;
            break;
         }
      case 22:
         span = objectSize[kind] << 7;
         break;
      default:
         {
            span = objectSize[kind] << 7;
            int sb = objectData[objIndex + 5] * 7;
            px += objectState[sb + 3];
            py += objectState[sb + 4];
            break;
         }
      }

      if (sonicX >= px && sonicX < px + span) {
         int bestY = -1;
         if (prevX >= px && prevX < px + span && (bestY = groundHeightAt(kind, prevX - px)) >= 0) {
            bestY += py;
         }

         int landY;
         if ((landY = groundHeightAt(kind, sonicX - px)) >= 0) {
            landY += py;
         }

         boolean above = bestY < 0 && sonicY <= landY + 1152 || prevY <= bestY;
         boolean below = sonicY >= landY;
         if (above && below && velY >= 0) {
            sonicY = landY;
            if (sonicState != 5 && sonicState != 6) {
               if (objectData[objIndex + 1] == 0 && kind != 14 && kind != 24) {
                  speed = velX;
               } else {
                  speed = velX >> 2;
               }
            }

            riddenObject = objIndex;
            releaseAnchor();
            bonusIndex = 0;
            int category;
            if ((category = objectCategory[kind]) == 2 || category == 8) {
               objectData[objIndex + 4] = 1;
            }

            setState(5);
         }
      }
   }

   private static int groundHeightAt(int kind, int localX) {
      if (objectTypeMap[kind] == -1) {
         if (objectCategory[kind] == 6) {
            return platformCap.height + 2 << 7;
         }

         if (kind != 22 && kind != 16) {
            return 0;
         }

         kind = zone == 0 ? 9 : 10;
      }

      int tileSlot;
      if ((tileSlot = sampleTileId(kind, localX)) == -1) {
         return 0;
      } else {
         int tileIdx = tileIndexAt(tileSlot);
         int cellX;
         int cellOff = (cellX = localX >> 7) >> 4 << 4;
         return (tileHeights[tileSlot] + KeyMapper.slopeTables[tileIdx][cellX - cellOff]) << 7;
      }
   }

   private static int sampleTileId(int kind, int localX) {
      int mapKind = objectTypeMap[kind];
      byte[] map = objectTileMaps[mapKind];
      int cellX;
      int cellRow = ((cellX = localX >> 7) >> 4) & 1;
      byte tileId;
      int tileIdx;
      if ((tileIdx = tileIndexAt(tileId = tileSpriteIndex[(map[cellX >> 5] << 1) + cellRow])) >= 0 && tileIdx < 10) {
         return tileId;
      } else {
         return -1;
      }
   }

   private static int hitTest(int x, int y, int w, int h) {
      return hitTestFixed(x << 7, y << 7, w << 7, h << 7);
   }

   private static int hitTestFixed(int rectX, int rectY, int rectW, int rectH) {
      int result = -1;
      int rx = rectX + rectW;
      int ry = rectY + rectH;
      int dxMove = sonicX - prevX;
      int dyMove = sonicY - prevY;
      boolean overlapX = sonicX + 768 >= rectX && sonicX - 1152 < rx;
      boolean overlapY = sonicY - 128 >= rectY && sonicY - 1920 < ry;
      if (overlapX && overlapY) {
         int distX = -1;
         if (dxMove > 0) {
            distX = rectX + dxMove - (sonicX + 768);
         } else if (dxMove < 0) {
            distX = sonicX - 1152 - (dxMove + rx);
         }

         int distY = -1;
         if (dyMove > 0) {
            distY = rectY + dyMove - (sonicY - 128);
         } else if (dyMove < 0) {
            distY = sonicY - 1920 - (dyMove + ry);
         }

         if (distX >= 0 && distY >= 0) {
            if (distX * (dyMove > 0 ? dyMove : -dyMove) > distY * (dxMove > 0 ? dxMove : -dxMove)) {
               distX = -1;
            } else {
               distY = -1;
            }
         }

         if (distY >= 0) {
            result = dyMove > 0 ? 0 : 2;
         } else if (distX >= 0) {
            result = dxMove > 0 ? 3 : 1;
         } else {
            result = -2;
         }

         return result;
      } else {
         return result;
      }
   }

   private static void pushOut(int edge, int tileX, int tileY, int width, int height, boolean stop) {
      int px = tileX << 7;
      int py = tileY << 7;
      int pw = width << 7;
      int ph = height << 7;
      switch(edge) {
      case 0:
         sonicY = py - 0;
         if (stop) {
            velY = 0;
         }
         break;
      case 1:
         sonicX = px + pw - -1152;
         if (stop) {
            velX = 0;
            speed = 0;
         }
         break;
      case 2:
         sonicY = py + ph - -1920;
         sonicY = prevY;
         if (stop) {
            velY = -(velY - (velY >> 2));
         }
         break;
      case 3:
         sonicX = px - 896;
         if (stop) {
            velX = 0;
            speed = 0;
         }
         break;
      default:
         break;
      }

   }

   private static void bounceUp() {
      if (velX < 0) {
         velX = Math.max(velX, -416);
      } else if (velX > 0) {
         velX = Math.min(velX, 416);
      }

      velY = -1664;
      setState(8);
      moveInAir();
   }

   private static void updateObjects() {
      int minX = cameraX >> 7;
      int minY = cameraY >> 7;
      int maxX = cameraRight >> 7;
      int maxY = cameraBottom >> 7;
      --minX;
      --minY;
      ++maxX;
      ++maxY;
      if (minX < 0) {
         minX = 0;
      }

      if (minY < 0) {
         minY = 0;
      }

      if (maxX >= levelWidth) {
         maxX = levelWidth - 1;
      }

      if (maxY >= levelHeight) {
         maxY = levelHeight - 1;
      }

      for(int ty = minY; ty <= maxY; ++ty) {
         for(int tx = minX; tx <= maxX; ++tx) {
            updateTileObjects(tx, ty);
         }
      }

      for(int b = 0; b < bumpIndices.length; ++b) {
         int entry = bumpIndices[b];
         byte flags = objectData[entry + 1];
         int stateBase = objectData[entry + 5] * 7;
         if (objectState[stateBase + 2] == 0) {
            moveObject(entry, flags, 0, 0);
         }

         objectState[stateBase + 2] = 0;
      }

      updateSwing();
      --scrollPhase;
      if (scrollPhase < 0) {
         scrollPhase = (short)(scrollPhase + 32);
      }

      Animator.advance(ringSlot);
      Animator.advance(dropSlot);
   }

   private static void updateTileObjects(int tileX, int tileY) {
      int index;
      if ((index = tileX + tileY * levelWidth) >= tileObjectCount.length) {
         return;
      }

      byte count = tileObjectCount[index];
      int entry = tileObjectStart[index];
      int tileLeft = tileX << 7;
      int tileTop = tileY << 7;
      int n = 0;

      while(n < count) {
         int probeX = (sonicX >> 7) - 1;
         int probeY = (sonicY >> 7) - 8;
         byte type;
         if ((type = objectData[entry + 0]) >= 0) {
            byte flags = objectData[entry + 1];
            int ox = tileLeft + (objectData[entry + 2] & 255);
            int oy = tileTop + (objectData[entry + 3] & 255);
            byte state = objectData[entry + 4];
            objectSwitch:
            switch(type) {
            case 0:
               {
                  if (sonicState == 10) {
                     break;
                  }

                  ox += 4;
                  oy += 4;
                  if (flags == 0) {
                     flags = 7;
                  }

                  int bits = flags;
                  int bit = 1;

                  while(bits > 0) {
                     if ((bits & 1) > 0 && distance(probeX - ox, probeY - oy) < 14) {
                        if ((flags &= ~bit) == 0) {
                           objectData[entry + 0] = -1;
                        }

                        setRings(rings + 1);
                     }

                     bits >>= 1;
                     bit <<= 1;
                     ox += 12;
                  }

                  objectData[entry + 1] = flags;
                  break;
               }
            case 1:
               {
                  if (sonicState == 10) {
                     break;
                  }

                  ox += 4;
                  oy += 4;
                  if (flags == 0) {
                     flags = 7;
                  }

                  int bits = flags;
                  int bit = 1;

                  while(bits > 0) {
                     if ((bits & 1) > 0 && distance(probeX - ox, probeY - oy) < 14) {
                        if ((flags &= ~bit) == 0) {
                           objectData[entry + 0] = -1;
                        }

                        setRings(rings + 1);
                     }

                     bits >>= 1;
                     bit <<= 1;
                     oy += 12;
                  }

                  objectData[entry + 1] = flags;
                  break;
               }
            case 2:
               if (riddenObject == entry) {
                  break;
               }

               if (state == 0) {
                  int hitA;
                  if ((hitA = hitTest(ox, oy, 16, 16)) >= 0) {
                     boolean bounce = false;
                     if (sonicState == 10 || sonicState == 7 || riddenObject != -1) {
                        tryLandOnObject(entry, 22, ox, oy);
                        break;
                     }

                     if (hitA == 0) {
                        bounceUp();
                        bounce = true;
                     } else if (hitA != 3 && hitA != 1) {
                        if (hitA == 2) {
                           velY = -(velY - (velY >> 2));
                           if (tileAt((objectData[entry + 7] << 7) + (objectData[entry + 2] & 255) >> 4, (objectData[entry + 8] << 7) + (objectData[entry + 3] & 255) >> 4) == 44) {
                              objectData[entry + 4] = 1;
                              objectData[entry + 5] = 1;
                              break;
                           }

                           objectData[entry + 5] = (byte)(bobTable.length - 1);
                        }
                     } else if (sonicState == 5) {
                        speed = 0;
                     } else if (sonicState == 6) {
                        bounce = true;
                     } else if (Math.abs(velX) > 256) {
                        bounce = true;
                        velX >>= 1;
                        velY = -1664;
                     }

                     if (bounce) {
                        objectData[entry + 4] = 3;
                        objectData[entry + 5] = 0;
                        giveItem(flags);
                     } else {
                        pushOut(hitA, ox, oy, 16, 16, false);
                     }
                  }

                  if (objectData[entry + 5] > 0) {
                     --objectData[entry + 5];
                  }
               } else if (state == 1) {
                  byte phase = objectData[entry + 5];
                  objectData[entry + 3] += phase;
                  int bx = (objectData[entry + 7] << 7) + (objectData[entry + 2] & 255);
                  int by = (objectData[entry + 8] << 7) + (objectData[entry + 3] & 255);
                  int cellX = bx >> 4;
                  int cellY = by >> 4;
                  int hitTile;
                  if ((hitTile = tileIndexAt(tileAt(cellX, cellY))) >= 0 && hitTile < 10) {
                     objectData[entry + 3] = (byte)((cellY << 4) - tileTop - groundOffset);
                     objectData[entry + 4] = 0;
                     objectData[entry + 5] = 0;
                  } else if (phase <= 8) {
                     objectData[entry + 5] <<= 1;
                  }
               } else if (state == 3) {
                  objectData[entry + 5] += 2;
                  if (objectData[entry + 5] > 28) {
                     objectData[entry + 5] = 0;
                     objectData[entry + 4] = 4;
                  }
               } else if (state == 4 && ++objectData[entry + 5] > 20) {
                  objectData[entry + 4] = 2;
               }
               break;
            case 3:
               {
                  if (invincible && riddenObject == -1) {
                     tryLandOnObject(entry, 20, ox, oy);
                  }

                  if (!invincible && riddenObject == entry) {
                     hurtSonic(3);
                     break;
                  }

                  int count3 = 3;
                  int height3 = 16;
                  if (flags == -1) {
                     count3 = 17;
                  } else if (flags == -2) {
                     count3 = 20;
                  } else {
                     int low;
                     if ((low = flags & 3) > 0) {
                        count3 = low;
                     }

                     if ((flags & 4) > 0) {
                        moveObject(entry, flags, ox, oy);
                        int sb = objectData[entry + 5] * 7;
                        if (objectState[sb + 1] == 1) {
                           break;
                        }

                        int shift = objectState[sb + 4] >> 7;
                        oy += shift;
                        height3 = 16 - shift;
                     }
                  }

                  int width3 = 4 + 8 * (count3 - 1);
                  int hit3;
                  if ((hit3 = hitTest(ox, oy, width3, height3)) != -1 && sonicState != 11) {
                     if (hit3 == 0 || hit3 == -2) {
                        if ((flags & 4) > 0) {
                           moveObject(entry, flags, ox, oy);
                        }

                        hurtSonic(1);
                        break;
                     }

                     if (hit3 != 2) {
                        pushOut(hit3, ox, oy, width3, 16, true);
                     }
                  }
                  break;
               }
            case 4:
               {
                  int hit4;
                  if ((hit4 = hitTest(ox, oy, 16, 16)) >= 0) {
                     pushOut(hit4, ox, oy, 16, 16, true);
                     if (hit4 == 0) {
                        if (flags == 0) {
                           velY = -2200;
                        } else {
                           velY = -2750;
                        }

                        setState(9);
                     }
                  }
                  break;
               }
            case 5:
               if (riddenObject == -1) {
                  tryLandOnObject(entry, 0, ox, oy);
               }

               if (riddenObject == entry) {
                  int shiftX = (sonicX >> 7) - ox >> 4;

                  for(int i = 5; i >= 0; --i) {
                     int dist5;
                     if ((dist5 = i - shiftX) < 0) {
                        dist5 = -dist5;
                     }

                     int level;
                     if ((level = 3 - dist5) < 0) {
                        level = 0;
                     } else if (level > deformLimits[shiftX]) {
                        level = deformLimits[shiftX];
                     } else if (level > deformLimits[i]) {
                        level = deformLimits[i];
                     }

                     deformOffsets[i] = deformTable[level];
                     if (i == shiftX) {
                        bobOffset = deformTable[level];
                     }
                  }
               }
               break;
            case 6:
               {
                  ox += 5;
                  int hit6;
                  if (riddenObject != -1 || (hit6 = hitTest(ox, oy, 16, 16)) == -1) {
                     break;
                  }

                  tryLandOnObject(entry, 22, ox, oy);
                  if (riddenObject == entry) {
                     break;
                  }

                  if (hit6 != 1 && hit6 != 3 && hit6 != 2) {
                     if (hit6 == -2) {
                        int edgeX = (ox << 7) + 1024;
                        if (sonicX < edgeX && facing == 1) {
                           pushOut(3, ox, oy, 16, 16, true);
                           break;
                        }

                        if (sonicX > edgeX && facing == -1) {
                           pushOut(1, ox, oy, 16, 16, true);
                        }
                     }
                     break;
                  }

                  pushOut(hit6, ox, oy, 16, 16, true);
                  break;
               }
            case 7:
               if (riddenObject == -1) {
                  tryLandOnObject(entry, 3, ox, oy);
               }

               if (objectData[entry + 4] == 1) {
                  moveObject(entry, flags, ox, oy);
               }
               break;
            case 8:
               {
                  if (sonicState != 10 && sonicState != 11 && state != 1 && hitTest(ox, oy, 8, 26) != -1) {
                     checkpointIndex = entry;
                     System.currentTimeMillis();
                     objectData[entry + 4] = 1;
                  }
                  break;
               }
            case 9:
               if (sonicX >> 7 > ox) {
                  objectData[entry + 4] = 1;
               }

               if (sonicState < 7 && objectData[entry + 4] == 1) {
                  setState(12);
                  facing = 1;
               }
               break;
            case 10:
               {
                  if (state == 2) {
                     break;
                  }

                  int dyn = objectData[entry + 5] * 11;
                  if (dynamicObjects[dyn + 0] == -1 && (ox + 16 < cameraX || ox > cameraRight || oy + 16 < cameraY || oy > cameraBottom)) {
                     spawnEnemy(ox << 7, oy << 7, dyn, entry);
                  }
                  break;
               }
            case 11:
               {
                  int hit11;
                  if (state == 2 || (hit11 = hitTest(ox, oy, 32, 32)) < 0) {
                     break;
                  }

                  int dir11 = speed > 0 ? 1 : -1;
                  int spd11 = speed;
                  if (sonicState == 6 && dir11 * spd11 > 768) {
                     speed -= dir11 * 64;
                     objectData[entry + 4] = 2;
                     break;
                  }

                  pushOut(hit11, ox, oy, 32, 32, true);
                  break;
               }
            case 12:
               {
                  int sonicPixelX;
                  if ((sonicPixelX = sonicX >> 7) + 6 >= ox && sonicPixelX - 9 <= ox + 128) {
                     int xa;
                     if (hitTest(xa = ox + (32 - scrollPhase << 1) - 8, oy, 16, 16) != -1) {
                        hurtSonic(0);
                        break;
                     }

                     if (hitTest(xa + 64, oy, 16, 16) != -1) {
                        hurtSonic(0);
                     }
                  }
                  break;
               }
            case 13:
               {
                  int hit13;
                  if ((hit13 = hitTest(ox, oy, 128, 16)) >= 0 && hit13 != 2) {
                     hurtSonic(3);
                  }
                  break;
               }
            case 14:
               {
                  int hit14;
                  if ((hit14 = hitTest(ox, oy, 16, 16)) >= 0 && hit14 != 2) {
                     pushOut(hit14, ox, oy, 16, 16, false);
                  }
                  break;
               }
            case 15:
               {
                  if (riddenObject == -1) {
                     tryLandOnObject(entry, 22, ox, oy);
                  }

                  if (riddenObject == -1 && hitTest(ox, oy, 16, 16) == 3) {
                     speed = -4096;
                     speedUnlocked = true;
                     setState(5);
                  }
                  break;
               }
            case 16:
               {
                  int sp = objectData[entry + 5] * 2;
                  if (ox + 16 >= cameraX && ox <= cameraRight) {
                     if (state == 0) {
                        if (springPhysics[sp + 0] == 0) {
                           springPhysics[sp + 0] = 10 + (2 - flags) * 10;
                           break;
                        }

                        if (--springPhysics[sp + 0] == 0) {
                           springPhysics[sp + 1] = -1 * (672 + (1344 >> flags));
                           objectData[entry + 4] = 1;
                        }
                        break;
                     }

                     if (state == 1) {
                        springPhysics[sp + 0] += springPhysics[sp + 1];
                        springPhysics[sp + 1] += 112;
                        int offsetY;
                        if ((offsetY = springPhysics[sp + 0]) > 0) {
                           objectData[entry + 4] = 0;
                           springPhysics[sp + 0] = 10;
                        }

                        if (hitTest(ox, oy + (offsetY >> 7), chainStep, chainHeight) != -1) {
                           hurtSonic(0);
                        }
                     }
                     break;
                  }

                  if (state == 1) {
                     objectData[entry + 4] = 0;
                     springPhysics[sp + 0] = 0;
                  }
                  break;
               }
            case 17:
            case 24:
            case 31:
            case 32:
            case 38:
            case 43:
               if (riddenObject == -1) {
                  int stateBase17 = objectData[entry + 5] * 7;
                  tryLandOnObject(entry, objectState[stateBase17 + 0], ox, oy);
               }

               moveObject(entry, flags, ox, oy);
               break;
            case 18:
               {
                  int count18 = 3;
                  if ((flags & 3) > 0) {
                     count18 = flags & 3;
                  }

                  int sb18 = objectData[entry + 5] * 7;
                  int shift18 = objectState[sb18 + 4] >> 7;
                  moveObject(entry, flags, ox, oy);
                  int ox18 = ox + shift18;
                  if (riddenObject == entry && ox18 << 7 >= sonicX) {
                     riddenObject = -1;
                     velX = 0;
                     velY = 0;
                     setState(7);
                     moveInAir();
                     break;
                  }

                  if (riddenObject == -1) {
                     tryLandOnObject(entry, 21, ox18, oy);
                  }

                  if (riddenObject == -1) {
                     int hit18;
                     if ((hit18 = hitTest(ox18, oy, 16, 4 + 8 * (count18 - 1))) != -1) {
                        if (hit18 != 3 && hit18 != -2 || objectState[sb18 + 1] == 1) {
                           if (objectState[sb18 + 1] != 1) {
                              pushOut(hit18, ox18, oy, 16, 16, true);
                           }
                           break;
                        }

                        hurtSonic(1);
                     }
                  }
                  break;
               }
            case 19:
               {
                  int count19 = 3;
                  if ((flags & 3) > 0) {
                     count19 = flags & 3;
                  }

                  int sb19 = objectData[entry + 5] * 7;
                  int shift19 = objectState[sb19 + 4] >> 7;
                  moveObject(entry, flags, ox, oy);
                  int ox19 = ox - shift19;
                  if (riddenObject == -1) {
                     tryLandOnObject(entry, 21, ox19, oy);
                  }

                  if (riddenObject == entry && ox19 + 16 << 7 < sonicX) {
                     riddenObject = -1;
                     velX = 0;
                     velY = 0;
                     setState(7);
                     moveInAir();
                     break;
                  }

                  if (riddenObject == -1) {
                     int height19 = 4 + 8 * (count19 - 1);
                     int hit19;
                     if ((hit19 = hitTest(ox19, oy, 16, height19)) != -1) {
                        if (hit19 != 1 && hit19 != -2 || objectState[sb19 + 1] == 1) {
                           if (objectState[sb19 + 1] != 1) {
                              pushOut(hit19, ox19, oy, 16, 16, true);
                           }
                           break;
                        }

                        hurtSonic(1);
                     }
                  }
                  break;
               }
            case 20:
            case 25:
            case 29:
            case 30:
            case 41:
            case 42:
               {
                  int sb20 = objectData[entry + 5] * 7;
                  int kind20 = objectState[sb20 + 0];
                  int width20 = objectSize[kind20];
                  if (riddenObject == -1) {
                     tryLandOnObject(entry, kind20, ox, oy);
                  }

                  moveObject(entry, flags, ox, oy);
                  if (riddenObject == -1) {
                     tryLandOnObject(entry, kind20, ox, oy);
                  }

                  if (riddenObject == -1) {
                     int px20 = ox + (objectState[sb20 + 3] >> 7);
                     int py20 = oy + (objectState[sb20 + 4] >> 7);
                     int hit20 = hitTest(px20, py20, width20, 80);
                     int vel20;
                     if ((vel20 = sonicState < 7 ? speed : velX) > 0) {
                        if (hit20 == 3) {
                           pushOut(hit20, px20, py20, width20, 16, true);
                           break;
                        }

                        if (hit20 == -2 && sonicX < (px20 << 7) + (width20 << 6)) {
                           pushOut(3, px20, py20, width20, 16, true);
                        }
                        break;
                     }

                     if (vel20 < 0) {
                        if (hit20 == 1) {
                           pushOut(hit20, px20, py20, width20, 16, true);
                           break;
                        }

                        if (hit20 == -2 && sonicX > (px20 << 7) + (width20 << 6)) {
                           pushOut(1, px20, py20, width20, 16, true);
                        }
                     }
                  }
                  break;
               }
            case 21:
            case 22:
               if (state == 2) {
                  break;
               }

               if (riddenObject == -1) {
                  int savedState = sonicState;
                  tryLandOnObject(entry, type == 21 ? 1 : 2, ox, oy);
                  if (riddenObject != -1) {
                     int tileAt21;
                     if ((tileAt21 = tileIndexAt(tileAt(sonicX >> 11, sonicY >> 11))) >= 1 && tileAt21 < 10) {
                        sonicState = savedState;
                        riddenObject = -1;
                     } else {
                        objectData[entry + 4] = 1;
                     }
                  }
               }

               if (state == 1) {
                  moveObject(entry, flags, ox, oy);
               }
               break;
            case 23:
            case 35:
               {
                  int sb23 = objectData[entry + 5] * 7;
                  int kind23 = objectState[sb23 + 0];
                  if (riddenObject == -1) {
                     tryLandOnObject(entry, kind23, ox, oy);
                  }

                  moveObject(entry, flags, ox, oy);
                  if (riddenObject == -1) {
                     tryLandOnObject(entry, kind23, ox, oy);
                  }
                  break;
               }
            case 26:
               {
                  if (riddenObject == -1) {
                     tryLandOnObject(entry, 16, ox, oy);
                  }

                  moveObject(entry, flags, ox, oy);
                  if (riddenObject == -1) {
                     tryLandOnObject(entry, 16, ox, oy);
                  }

                  int sb26 = objectData[entry + 5] * 7;
                  int off26;
                  int cellOff26 = (off26 = objectState[sb26 + 4]) >> 7;
                  int ty26 = oy + (off26 + groundHeightAt(16, 0) >> 7);
                  if (riddenObject == entry && cellOff26 < 15 && tileIndexAt(tileAt(sonicX >> 11, sonicY >> 11)) != -1) {
                     hurtSonic(4);
                  }

                  int px26 = ox + 6;
                  int hit26;
                  switch(hit26 = hitTest(px26, ty26, 17, 72)) {
                  case -2:
                     if (sonicState < 7) {
                        if (sonicX < px26 + 8 << 7) {
                           pushOut(3, px26, ty26, 17, 72, true);
                           break objectSwitch;
                        }

                        pushOut(1, px26, ty26, 17, 72, true);
                        break objectSwitch;
                     }

                     if (sonicY < ty26 + 36 << 7) {
                        hurtSonic(4);
                     }
                     break objectSwitch;
                  case 0:
                     hurtSonic(4);
                     break objectSwitch;
                  case 1:
                  case 3:
                     break;
                  case 2:
                     velY = -(velY - (velY >> 2));
                     sonicY = (ty26 + 72 + 15 << 7) + 128;
                     break;
                  default:
                     break objectSwitch;
                  }

                  pushOut(hit26, px26, ty26, 17, 72, true);
                  break;
               }
            case 27:
            case 33:
               {
                  int sb27 = objectData[entry + 5] * 7;
                  int kind27 = objectState[sb27 + 0];
                  if (riddenObject == -1) {
                     tryLandOnObject(entry, kind27, ox, oy + platformCap.height);
                  }

                  moveObject(entry, flags, ox, oy);
                  if (riddenObject == -1) {
                     short heightB = platformParts[0].height;
                     int yB = oy + (objectState[sb27 + 4] >> 7) + (platformCap.height + platformRail.height);
                     int width27;
                     if (type == 27) {
                        width27 = platformWidth;
                     } else {
                        width27 = platformHeight;
                     }

                     int hit27;
                     if ((hit27 = hitTest(ox, yB, width27, heightB)) != -1) {
                        pushOut(hit27, ox, yB, width27, heightB, true);
                     }

                     int yC = yB + heightB;
                     if (hitTest(ox + 7, yC, width27 - 17, 16) != -1) {
                        hurtSonic(0);
                     }
                  }
                  break;
               }
            case 28:
               {
                  int sb28 = objectData[entry + 5] * 7;
                  int kind28 = objectState[sb28 + 0];
                  if (riddenObject == -1) {
                     tryLandOnObject(entry, kind28, ox - 4, oy);
                  }

                  int midX28;
                  if ((midX28 = ox + (platformCap.width >> 1)) > cameraX && midX28 < cameraRight) {
                     moveObject(entry, flags, ox, oy);
                  }

                  if (riddenObject == -1) {
                     short heightC = platformParts[0].height;
                     int shift28 = objectState[sb28 + 4] >> 7;
                     int yE = oy + platformCap.height + (shift28 + platformRail.height);
                     int worldX28 = ox << 7;
                     int wW28 = platformCap.width << 7;
                     int hit28;
                     if ((hit28 = hitTest(ox, yE, platformCap.width, heightC)) != -1 && hit28 != 0 && hit28 != -2) {
                        pushOut(hit28, ox, yE, platformCap.width, heightC, true);
                        break;
                     }

                     if (hit28 == -2) {
                        boolean inA = sonicX + 768 > worldX28 + 256;
                        boolean inB = sonicX - 1152 > worldX28 + wW28 - 256;
                        boolean inside = inA || inB;
                        if (sonicState < 7 && inside) {
                           hurtSonic(0);
                           break;
                        }

                        int mid28 = worldX28 + (wW28 >> 1);
                        if (sonicX < mid28) {
                           pushOut(3, ox, yE, platformCap.width, heightC, true);
                           break;
                        }

                        if (sonicX > mid28) {
                           pushOut(1, ox, yE, platformCap.width, heightC, true);
                        }
                     }
                  }
                  break;
               }
            case 34:
            case 36:
               {
                  int scaled = 100 * (flags & 255) / 100;
                  int cannonB = objectData[entry + 5] * 3;
                  if (state == 0 && ox > cameraX - 16 && ox < cameraRight && oy > cameraY - 16 && oy < cameraBottom) {
                     objectData[entry + 4] = 1;
                     cannonState[cannonB + 0] = 20;
                     break;
                  }

                  if (state == 1) {
                     if (--cannonState[cannonB + 0] > 0) {
                        break;
                     }

                     boolean fire = false;
                     short shotW;
                     int shotH;
                     if (type == 36) {
                        cannonState[cannonB + 2] += 336;
                        if (cannonState[cannonB + 2] >> 7 > scaled) {
                           fire = true;
                        }

                        shotW = enemySprites[0][0].width;
                        shotH = enemySprites[0][0].height;
                     } else {
                        cannonState[cannonB + 1] += 336;
                        if (cannonState[cannonB + 1] >> 7 > scaled) {
                           fire = true;
                        }

                        shotW = enemySprites[2][0].width;
                        shotH = enemySprites[2][0].height >> 1;
                     }

                     int shotX = (ox << 7) + cannonState[cannonB + 1];
                     int shotY = (oy << 7) + cannonState[cannonB + 2];
                     if (hitTestFixed(shotX, shotY, shotW << 7, shotH << 7) != -1) {
                        hurtSonic(0);
                     }

                     if (!fire && shotX >> 7 <= cameraRight && shotY >> 7 <= cameraBottom) {
                        break;
                     }

                     cannonState[cannonB + 1] = 0;
                     cannonState[cannonB + 2] = 0;
                     objectData[entry + 4] = 0;
                  }
                  break;
               }
            case 37:
               {
                  int saucerB = objectData[entry + 5] * 3;
                  if (state == 0) {
                     if (++saucerState[saucerB + 0] == 20) {
                        saucerState[saucerB + 1] = 0;
                        saucerState[saucerB + 2] = 0;
                        objectData[entry + 4] = 1;
                     }
                     break;
                  }

                  if (state == 1) {
                     saucerState[saucerB + 1] += saucerState[saucerB + 2];
                     saucerState[saucerB + 2] += 80;
                     int rise;
                     if ((rise = saucerState[saucerB + 1] - 14080) > 23040 && rise >> 7 > cameraBottom) {
                        saucerState[saucerB + 0] = 0;
                        objectData[entry + 4] = 0;
                     }

                     if (hitTestFixed(ox << 7, (oy << 7) + saucerState[saucerB + 1] - 14080, 4096, 14080) != -1) {
                        hurtSonic(0);
                     }
                  }
                  break;
               }
            case 40:
               {
                  int hit40;
                  if ((hit40 = hitTest(ox, oy, 32, 32)) != 3 && hit40 != 1) {
                     if (hit40 == 2 && velY < 0) {
                        velY = -(velY - (velY >> 2));
                        break;
                     }

                     if (hit40 != 0 && hit40 != -2) {
                        break;
                     }

                     if (sonicX < (ox << 7) + 2048) {
                        pushOut(3, ox, oy, 32, 32, true);
                        break;
                     }

                     pushOut(1, ox, oy, 32, 32, true);
                     break;
                  }

                  velX = 0;
                  speed = 0;
                  pushOut(hit40, ox, oy, 32, 32, false);
                  break;
               }
            case 44:
               {
                  moveObject(entry, flags, ox, oy);
                  int sb44 = objectData[entry + 5] * 7;
                  int off44 = objectState[sb44 + 4];
                  int ty44 = oy + (off44 + groundHeightAt(16, 0) >> 7);
                  int px44 = ox + 5;
                  int hit44;
                  switch(hit44 = hitTest(px44, ty44, 19, 72)) {
                  case -2:
                  case 2:
                     if (sonicState >= 7) {
                        velY = -(velY - (velY >> 2));
                        sonicY = (ty44 + 72 + 15 << 7) + 128;
                        break;
                     }

                     hurtSonic(4);
                     break;
                  case 1:
                  case 3:
                     pushOut(hit44, px44, ty44, 19, 72, true);
                     break;
                  default:
                     break;
                  }
                  break;
               }
            case 46:
            case 47:
               {
                  if (hitTest(ox, oy, 32, 16) != -1) {
                     if (flags == 1 && sonicX >> 7 > ox) {
                        pendingDoor = true;
                        doorEndX = ox;
                        break;
                     }

                     if (flags == 2 && sonicX >> 7 < ox + 32) {
                        pendingDoor = true;
                        doorStartX = ox + 32;
                        break;
                     }

                     if (flags == 0) {
                        pendingDoor = true;
                     }
                  }
                  break;
               }
            default:
               break;
            }
         }

         ++n;
         entry += 9;
      }

   }

   private static void moveObject(int entry, int flags, int ox, int oy) {
      int fallOff = 0;
      if (flags == -1) {
         flags = 80;
         fallOff = 1;
      }

      int speedScaled = 100 * flags / 100;
      boolean moveStop = false;
      boolean hitFlag = false;
      int sb = objectData[entry + 5] * 7;
      int kindM = objectState[sb + 0];
      int motionKind;
      switch(motionKind = objectCategory[kindM]) {
      case 1:
         {
            int mode1;
            if ((mode1 = objectState[sb + 1]) == 2) {
               objectState[sb + 6] += 224;
               objectState[sb + 4] += objectState[sb + 6];
               if (((oy << 7) + objectState[sb + 4]) >> 14 > levelHeight) {
                  objectState[sb + 4] = 0;
                  objectState[sb + 6] = 0;
                  objectData[entry + 4] = 2;
               }

               if (riddenObject == entry) {
                  if (objectState[sb + 6] > 1344) {
                     velY = objectState[sb + 6];
                     moveStop = true;
                     break;
                  }

                  sonicY += objectState[sb + 6];
               }
            }

            if (mode1 == 0) {
               objectState[sb + 1] = 1;
               objectState[sb + 2] = 5;
               break;
            }

            if (mode1 == 1 && --objectState[sb + 2] == 0) {
               objectState[sb + 1] = 2;
            }
            break;
         }
      case 2:
         {
            objectState[sb + 6] += 252;
            objectState[sb + 4] += objectState[sb + 6];
            int reach = objectSize[kindM];
            if (ox >= cameraX - reach && ox <= cameraRight && oy >= cameraY - 16 && oy <= cameraBottom) {
               if (riddenObject == entry) {
                  if (objectState[sb + 6] > 1792) {
                     velY = 1792;
                     moveStop = true;
                     break;
                  }

                  sonicY += objectState[sb + 6];
               }
               break;
            }

            objectState[sb + 4] = levelHeight << 14;
            if (((oy << 7) + objectState[sb + 4]) >> 14 > levelHeight) {
               objectState[sb + 4] = 0;
               objectState[sb + 6] = 0;
               objectData[entry + 4] = 0;
            }

            moveStop = true;
            break;
         }
      case 3:
         {
            int phase3;
            if (objectState[sb + 1] == 1) {
               phase3 = bobAmount >> 7;
            } else {
               phase3 = bobInverse >> 7;
            }

            int dx3 = sinTable[phase3 + 90] * speedScaled >> 10 << 7;
            int dy3 = sinTable[phase3] * speedScaled >> 10 << 7;
            if (riddenObject == entry) {
               int oldDx = objectState[sb + 3];
               int oldDy = objectState[sb + 4];
               sonicX += dx3 - oldDx;
               sonicY += dy3 - oldDy;
            }

            objectState[sb + 3] = dx3;
            objectState[sb + 4] = dy3;
            break;
         }
      case 4:
      case 5:
         {
            speedScaled <<= 7;
            int pos;
            int vel;
            if (motionKind == 4) {
               pos = objectState[sb + 4];
               vel = objectState[sb + 6];
            } else {
               pos = objectState[sb + 3];
               vel = objectState[sb + 5];
            }

            int newPos;
            if (speedScaled > 0) {
               if (objectState[sb + 1] == 0) {
                  if (pos > speedScaled - 9) {
                     vel -= 32;
                     if (vel <= 0) {
                        vel = 0;
                        objectState[sb + 1] = 1;
                     }
                  } else if (vel < 288) {
                     vel += 32;
                     if (vel > 288) {
                        vel = 288;
                     }
                  }
               } else if (pos <= 9) {
                  vel += 32;
                  if (vel > 0) {
                     vel = 0;
                     objectState[sb + 1] = 0;
                  }
               } else if (vel > -288) {
                  vel -= 32;
                  if (vel < -288) {
                     vel = -288;
                  }
               }

               if ((newPos = pos + vel) > speedScaled) {
                  vel = 0;
                  newPos = speedScaled;
               }

               if (newPos < 0) {
                  vel = 0;
                  newPos = 0;
               }
            } else {
               if (objectState[sb + 1] == 0) {
                  if (pos < speedScaled + 9) {
                     vel += 32;
                     if (vel >= 0) {
                        vel = 0;
                        objectState[sb + 1] = 1;
                     }
                  } else if (vel > -288) {
                     vel -= 32;
                     if (vel < -288) {
                        vel = -288;
                     }
                  }
               } else if (pos >= -9) {
                  vel -= 32;
                  if (vel < 0) {
                     vel = 0;
                     objectState[sb + 1] = 0;
                  }
               } else if (vel < 288) {
                  vel += 32;
                  if (vel > 288) {
                     vel = 288;
                  }
               }

               if ((newPos = pos + vel) < speedScaled) {
                  vel = 0;
                  newPos = speedScaled;
               }

               if (newPos > 0) {
                  vel = 0;
                  newPos = 0;
               }
            }

            if (motionKind == 4) {
               objectState[sb + 4] = newPos;
               objectState[sb + 6] = vel;
               if (riddenObject == entry) {
                  sonicY = (oy << 7) + newPos + groundHeightAt(kindM, sonicX - (ox << 7));
               }

               if (objectState[sb + 0] == 16) {
                  hitFlag = true;
               }
            } else {
               objectState[sb + 3] = newPos;
               objectState[sb + 5] = vel;
               if (riddenObject == entry) {
                  int nextX = sonicX + vel;
                  int dirM = vel > 0 ? 1 : -1;
                  int hitM;
                  if ((hitM = probeCollision(nextX, sonicY, dirM, 0, true)) == 0 || hitM == 1) {
                     riddenObject = -1;
                     if (sonicState == 6) {
                        setState(8);
                     } else {
                        setState(7);
                     }

                     velY = 0;
                     velX = 0;
                     moveInAir();
                     break;
                  }

                  sonicX = nextX;
               }
            }

            objectState[sb + 2] = 1;
            break;
         }
      case 6:
         {
            speedScaled <<= 7;
            hitFlag = true;
            int pos6 = objectState[sb + 4];
            int vel6 = objectState[sb + 6];
            switch(objectState[sb + 1]) {
            case 0:
               vel6 += 512;
               if (vel6 > 4096) {
                  vel6 = 4096;
               }

               if ((pos6 += vel6) > speedScaled) {
                  if (riddenObject == entry) {
                     sonicY += vel6 - (pos6 - speedScaled);
                  }

                  pos6 = speedScaled;
                  vel6 = 0;
                  objectState[sb + 2] = 30;
                  objectState[sb + 1] = 1;
                  break;
               }

               if (riddenObject == entry) {
                  sonicY += vel6;
               }
               break;
            case 1:
               if (--objectState[sb + 2] == 0) {
                  objectState[sb + 1] = 2;
               }
               break;
            case 2:
               if (fallOff == 0) {
                  vel6 -= 144;
                  if (vel6 < -128) {
                     vel6 = -128;
                  }
               } else {
                  vel6 -= 256;
                  if (vel6 < -256) {
                     vel6 = -256;
                  }
               }

               if ((pos6 += vel6) < 0) {
                  pos6 = 0;
                  vel6 = 0;
                  objectState[sb + 1] = 0;
               }

               if (riddenObject == entry) {
                  sonicY += vel6;
               }
               break;
            default:
               break;
            }

            objectState[sb + 4] = pos6;
            objectState[sb + 6] = vel6;
            break;
         }
      case 7:
         {
            int pos7 = objectState[sb + 4];
            int vel7 = objectState[sb + 6];
            switch(objectState[sb + 1]) {
            case 0:
               vel7 += 128;
               if ((pos7 += vel7) > 2048) {
                  pos7 = 2048;
                  objectState[sb + 2] = 20;
                  objectState[sb + 1] = 1;
               }
               break;
            case 1:
               if (--objectState[sb + 2] == 0) {
                  vel7 = 0;
                  objectState[sb + 1] = 2;
               }
               break;
            case 2:
               vel7 += 128;
               if ((pos7 -= vel7) <= 0) {
                  pos7 = 0;
                  objectState[sb + 2] = 20;
                  objectState[sb + 1] = 3;
               }
               break;
            case 3:
               if (--objectState[sb + 2] == 0) {
                  vel7 = 0;
                  objectState[sb + 1] = 0;
               }
               break;
            default:
               break;
            }

            objectState[sb + 4] = pos7;
            objectState[sb + 6] = vel7;
            break;
         }
      case 8:
         if (objectData[entry + 4] == 1) {
            int reach8 = objectSize[kindM];
            if (ox <= cameraRight && ox + reach8 >= cameraX) {
               int maxPos = reach8 - 1 << 7;
               int pos8;
               if ((pos8 = objectState[sb + 2]) < maxPos) {
                  pos8 += 96;
                  if (pos8 > maxPos - 1) {
                     pos8 = maxPos - 1;
                  }

                  objectState[sb + 2] = pos8;
               }

               if (riddenObject == entry && sonicX - 1152 < (ox << 7) + pos8 && pos8 > 512) {
                  hurtSonic(0);
               }
               break;
            }

            objectData[entry + 4] = 0;
            objectState[sb + 2] = 0;
            return;
         }
         break;
      default:
         break;
      }

      if (riddenObject == entry) {
         if (hitFlag && sonicState != 10) {
            boolean upDir = speedScaled > 0;
            boolean flip = objectState[sb + 1] == 1 || objectState[sb + 1] == 2;
            // crushed when the object carries sonic into solid ground
            if ((upDir && flip || !upDir && !flip) && tileIndexAt(tileAt(sonicX >> 11, sonicY - 1920 >> 11)) != -1) {
               hurtSonic(4);
               return;
            }
         }

         if (moveStop) {
            riddenObject = -1;
            velX = speed;
            setState(7);
            moveInAir();
         }

      }
   }

   private static void updateSwing() {
      int phaseA = bobPhase;
      int dirA = bobDir;
      int ampA = bobAmount;
      int nextPhase = phaseA + (dirA << 5);
      int nextAmp = ampA + nextPhase;
      if (dirA == 1 && nextAmp > 11520) {
         nextPhase += 128;
         dirA *= -1;
      } else if (dirA == -1 && nextAmp < 11520) {
         nextPhase -= 128;
         dirA *= -1;
      } else if (nextAmp >= 23040) {
         nextAmp = 23040;
         nextPhase = 0;
      } else if (nextAmp <= 0) {
         nextAmp = 0;
         nextPhase = 0;
      }

      bobPhase = nextPhase;
      bobAmount = nextAmp;
      bobInverse = 23040 - nextAmp;
      bobDir = dirA;
   }

   private static void spawnEnemy(int px, int py, int slot, int entry) {
      dynamicObjects[slot + 1] = py;
      dynamicObjects[slot + 2] = px;
      dynamicObjects[slot + 3] = py;
      byte kind = objectData[entry + 1];
      dynamicObjects[slot + 0] = kind;
      dynamicObjects[slot + 6] = 0;
      dynamicObjects[slot + 10] = entry;
      int spriteSlot = Animator.allocate();
      switch(kind) {
      case 0:
         dynamicObjects[slot + 4] = -300;
         Animator.setFramesDelayed(spriteSlot, movingSprites[0], 3);
         break;
      case 1:
         dynamicObjects[slot + 5] = -1424;
         Animator.setFrames(spriteSlot, movingSprites[2]);
         break;
      case 2:
         dynamicObjects[slot + 4] = -176;
         dynamicObjects[slot + 8] = 2;
         Animator.setFramesDelayed(spriteSlot, spinSprites[0], 4);
         break;
      case 3:
         dynamicObjects[slot + 6] = 0;
         Animator.setFrames(spriteSlot, movingSprites[2]);
         break;
      default:
         break;
      }

      dynamicObjects[slot + 9] = spriteSlot;
   }

   private static void updateEnemies() {
      if (sonicState != 11) {
         for(int d = 0; d < dynamicObjects.length; d += 11) {
            int kind;
            if ((kind = dynamicObjects[d + 0]) != -1) {
               int worldX = dynamicObjects[d + 2];
               int worldY = dynamicObjects[d + 3];
               int cellX = worldX >> 14;
               int cellY = worldY >> 14;
               int pixX = worldX >> 7;
               int pixY = worldY >> 7;
               int sonicCellX = sonicX >> 14;
               int sonicCellY = sonicY >> 14;
               if (Math.abs(cellX - sonicCellX) <= 2 && Math.abs(cellY - sonicCellY) <= 2 || pixX + 16 >= cameraX && pixX <= cameraRight && pixY + 16 >= cameraY && pixY <= cameraBottom) {
                  int slotDyn = dynamicObjects[d + 9];
                  int frameDyn = Animator.currentFrame[slotDyn];
                  Sprite spriteDyn;
                  int w = (spriteDyn = Animator.frameSets[slotDyn][frameDyn]).width << 7;
                  int h = spriteDyn.height << 7;
                  if (kind != 4 && sonicState != 10 && hitTest(pixX, pixY, spriteDyn.width, spriteDyn.height) != -1) {
                     if (sonicState != 8 && sonicState != 6) {
                        if (invincible) {
                           removeEnemy(d + 0, true);
                        } else if (!hurt) {
                           if (riddenObject == -1 || objectData[riddenObject + 0] != 6) {
                              hurtSonic(0);
                           }

                           return;
                        }
                     } else {
                        if (sonicState == 8 && velY >= 0) {
                           bounceUp();
                        }

                        removeEnemy(d + 0, true);
                     }
                  }

                  switch(dynamicObjects[d + 0]) {
                  case 0:
                  case 2:
                     if (dynamicObjects[d + 0] == 0 && dynamicObjects[d + 6] == 0 || dynamicObjects[d + 0] == 2 && dynamicObjects[d + 6] == 0) {
                        Animator.advance(slotDyn);
                        int spriteW = spriteDyn.width << 7;
                        int spriteH = spriteDyn.height << 7;
                        dynamicObjects[d + 2] += dynamicObjects[d + 4];
                        int mx = dynamicObjects[d + 2];
                        int edgeTile;
                        if (dynamicObjects[d + 4] < 0) {
                           edgeTile = mx >> 11;
                        } else {
                           edgeTile = mx + spriteW - 1 >> 11;
                        }

                        if (edgeTile < 0) {
                           if (mx + spriteW < 0) {
                              removeEnemy(d, false);
                           }
                           break;
                        }

                        int blockedX;
                        if ((blockedX = tileIndexAt(tileAt(edgeTile, worldY + spriteH + 1024 >> 11)) != 1 ? 1 : 0) != 0) {
                           if (dynamicObjects[d + 4] < 0) {
                              dynamicObjects[d + 2] = edgeTile + 1 << 11;
                           } else {
                              dynamicObjects[d + 2] = (edgeTile << 4) - spriteDyn.width << 7;
                           }
                        }

                        if (blockedX == 0) {
                           int idxObj = cellX + cellY * levelWidth;
                           byte countObj = tileObjectCount[idxObj];
                           int entryObj = tileObjectStart[idxObj];
                           int edgeR = mx + spriteW - 1;
                           int objBaseY = objectData[entryObj + 8] << 7;
                           int bottomE = pixY + spriteDyn.height;

                           for(int m2 = 0; m2 < countObj; ++m2) {
                              if (!(objectData[entryObj + 0] != 6 && objectData[entryObj + 0] != 3 && objectData[entryObj + 0] != 4 && objectData[entryObj + 0] != 15 && objectData[entryObj + 0] != 11 && objectData[entryObj + 0] != 45)) {
                                 int topO;
                                 int bottomO = (topO = objBaseY + (objectData[entryObj + 3] & 255)) + 16;
                                 if (topO < bottomE && bottomO > pixY) {
                                    int colX;
                                    int colXb = (colX = (cellX << 7) + (objectData[entryObj + 2] & 255) << 7) + 2048;
                                    if (mx < colX && edgeR > colX) {
                                       dynamicObjects[d + 2] = colX - spriteW;
                                       blockedX = 1;
                                       break;
                                    }

                                    if (mx < colXb && edgeR > colXb) {
                                       dynamicObjects[d + 2] = colXb;
                                       blockedX = 1;
                                       break;
                                    }
                                 }
                              }

                              entryObj += 9;
                           }
                        }

                        if (blockedX != 0) {
                           if (kind == 0) {
                              dynamicObjects[d + 6] = 1;
                              dynamicObjects[d + 7] = 10;
                           } else if (kind == 2) {
                              if (dynamicObjects[d + 6] == 0) {
                                 dynamicObjects[d + 6] = 1;
                              } else if (dynamicObjects[d + 6] == 1) {
                                 dynamicObjects[d + 6] = 0;
                              }

                              dynamicObjects[d + 7] = 14;
                           }
                        }
                     } else if (kind == 0) {
                        if (--dynamicObjects[d + 7] == 0) {
                           dynamicObjects[d + 6] = 0;
                           dynamicObjects[d + 4] = -dynamicObjects[d + 4];
                           int sideSet = dynamicObjects[d + 4] < 0 ? 0 : 1;
                           Animator.setFramesDelayed(slotDyn, movingSprites[sideSet], 3);
                        }
                     } else if (kind == 2) {
                        if (dynamicObjects[d + 6] == 1) {
                           Animator.setFramesDelayed(slotDyn, spinSprites[1], 4);
                           if (--dynamicObjects[d + 7] == 0) {
                              int px2 = worldX >> 7;
                              int py2 = worldY >> 7;
                              if (px2 >= cameraX && px2 <= cameraRight && py2 >= cameraY && py2 <= cameraBottom && --dynamicObjects[d + 8] <= 0) {
                                 dynamicObjects[d + 6] = 4;
                                 dynamicObjects[d + 5] = -848;
                                 dynamicObjects[d + 7] = 0;
                                 dynamicObjects[d + 8] = 0;
                                 break;
                              }

                              Animator.setFramesDelayed(slotDyn, spinSprites[0], 4);
                              dynamicObjects[d + 4] = -dynamicObjects[d + 4];
                              dynamicObjects[d + 6] = 0;
                           }
                        } else if (dynamicObjects[d + 6] == 4) {
                           Animator.setFramesDelayed(slotDyn, spinSprites[2], 4);
                           dynamicObjects[d + 5] += 101;
                           int offX2 = dynamicObjects[d + 7];
                           int offY2 = dynamicObjects[d + 8];
                           offX2 += 216;
                           int vY = offY2 + dynamicObjects[d + 5];
                           int newY;
                           if ((newY = worldY + vY) >> 7 > levelMaxY) {
                              Animator.setFramesDelayed(slotDyn, spinSprites[0], 4);
                              dynamicObjects[d + 6] = 0;
                              dynamicObjects[d + 4] = -dynamicObjects[d + 4];
                              dynamicObjects[d + 8] = 0;
                              break;
                           }

                           int spinW = spinSprites[3][0].width << 7;
                           if (hitTestFixed(worldX + (w >> 1) - offX2 - (spinW >> 1), newY, spinW, spinW) == -1 && hitTestFixed(worldX + (w >> 1) + offX2 - (spinW >> 1), newY, spinW, spinW) == -1 || hurt || invincible) {
                              dynamicObjects[d + 7] = offX2;
                              dynamicObjects[d + 8] = vY;
                              flipParity = flipParity + 1 & 1;
                              break;
                           }

                           hurtSonic(0);
                        }
                     }
                     break;
                  case 1:
                     {
                        Animator.advance(slotDyn);
                        int vx = dynamicObjects[d + 3];
                        int vy = dynamicObjects[d + 5];
                        int ref = dynamicObjects[d + 1];
                        if (vy > 0 && vx > ref) {
                           dynamicObjects[d + 3] = ref;
                           dynamicObjects[d + 5] = -1424;
                        }

                        dynamicObjects[d + 5] += 64;
                        dynamicObjects[d + 3] += dynamicObjects[d + 5];
                        break;
                     }
                  case 3:
                     switch(dynamicObjects[d + 6]) {
                     case 0:
                        {
                           int dxS = sonicX - worldX >> 7;
                           int dyS = sonicY - worldY >> 7;
                           if (dxS < 0) {
                              dxS = -dxS;
                           }

                           if (!(prevX == sonicX && prevY == sonicY) && dxS < 64 && dyS > 0 && dyS < 64) {
                              if (sonicX < worldX) {
                                 dynamicObjects[d + 4] = -176;
                                 Animator.setFramesDelayed(slotDyn, movingSprites[0], 2);
                              } else {
                                 dynamicObjects[d + 4] = 176;
                                 Animator.setFramesDelayed(slotDyn, movingSprites[1], 2);
                              }

                              dynamicObjects[d + 5] = 0;
                              dynamicObjects[d + 7] = dynamicObjects[d + 3] + (AppContext.randomBelow(4) << 11);
                              ++dynamicObjects[d + 6];
                           }
                           break;
                        }
                     case 1:
                        {
                           dynamicObjects[d + 2] += dynamicObjects[d + 4];
                           dynamicObjects[d + 3] += dynamicObjects[d + 5];
                           dynamicObjects[d + 5] += 224;
                           if (tileIndexAt(tileAt(dynamicObjects[d + 2] >> 11, (dynamicObjects[d + 3] >> 11) + 1)) != -1 || dynamicObjects[d + 3] > dynamicObjects[d + 7]) {
                              if (dynamicObjects[d + 4] > 0) {
                                 dynamicObjects[d + 4] = 208;
                              } else {
                                 dynamicObjects[d + 4] = -208;
                              }

                              ++dynamicObjects[d + 6];
                           }
                           break;
                        }
                     case 2:
                        {
                           Animator.advance(slotDyn);
                           dynamicObjects[d + 2] += dynamicObjects[d + 4];
                           int dxT;
                           if ((dxT = sonicX - worldX >> 7) < 0) {
                              dxT = -dxT;
                           }

                           if (prevX == sonicX && prevY == sonicY && dxT > 64) {
                              dynamicObjects[d + 5] = 0;
                              ++dynamicObjects[d + 6];
                           }
                           break;
                        }
                     case 3:
                        {
                           dynamicObjects[d + 2] += dynamicObjects[d + 4];
                           dynamicObjects[d + 3] += dynamicObjects[d + 5];
                           dynamicObjects[d + 5] -= 224;
                           int tx3 = dynamicObjects[d + 2] >> 11;
                           int ty3 = dynamicObjects[d + 3] >> 11;
                           if (tileIndexAt(tileAt(tx3, ty3)) != -1) {
                              dynamicObjects[d + 3] = ty3 + 1 << 11;
                              dynamicObjects[d + 6] = 0;
                              Animator.setFrames(slotDyn, movingSprites[2]);
                           }
                           break;
                        }
                     default:
                        break;
                     }
                     break;
                  case 4:
                     {
                        Animator.advance(slotDyn);
                        dynamicObjects[d + 5] += 224;
                        dynamicObjects[d + 2] += dynamicObjects[d + 4];
                        dynamicObjects[d + 3] += dynamicObjects[d + 5];
                        int px4 = dynamicObjects[d + 2];
                        int py4 = dynamicObjects[d + 3];
                        if (dynamicObjects[d + 5] <= 0) {
                           break;
                        }

                        int feetY = py4 + h;
                        int tx4 = px4 >> 11;
                        int ty4 = feetY >> 11;
                        int slotH;
                        int tileH = tileIndexAt(slotH = tileAt(tx4, ty4));
                        int inTile = (feetY >> 7) - (ty4 << 4);
                        if (tileH >= 0 && tileH < 10 && inTile >= tileHeights[slotH]) {
                           dynamicObjects[d + 3] -= inTile - tileHeights[slotH] + 1 << 7;
                           dynamicObjects[d + 4] = -592;
                           dynamicObjects[d + 5] = -1280;
                           if (dynamicObjects[d + 6] == 0) {
                              Animator.setFrames(slotDyn, spinSprites[4]);
                           }
                        }
                        break;
                     }
                  default:
                     break;
                  }
               } else {
                  removeEnemy(d, false);
               }
            }
         }

      }
   }

   private static void removeEnemy(int slot, boolean collected) {
      if (collected) {
         objectData[dynamicObjects[slot + 10] + 4] = 2;
         dynamicObjects[slot + 0] = 4;
         dynamicObjects[slot + 6] = 0;
         dynamicObjects[slot + 4] = 0;
         dynamicObjects[slot + 5] = -1280;
         int spriteSlot = dynamicObjects[slot + 9];
         int frame = Animator.currentFrame[spriteSlot];
         Sprite sprite;
         int fullW = (sprite = Animator.frameSets[spriteSlot][frame]).width << 7;
         int fullH = sprite.height << 7;
         dynamicObjects[slot + 2] += (fullW >> 1) - (fullW >> 2);
         dynamicObjects[slot + 3] += (fullH >> 1) - (fullH >> 2);
         Animator.setFrames(spriteSlot, spinSprites[5]);
         score += bonusValues[bonusIndex++];
         scoreDirty = true;
         if (bonusIndex == bonusValues.length) {
            --bonusIndex;
         }
      } else {
         dynamicObjects[slot + 0] = -1;
         Animator.release(dynamicObjects[slot + 9]);
      }

   }

   private static void checkHazardTiles() {
      int tileId;
      if (sonicState < 7 && zone == 1 && !hurt && sonicState < 7 && riddenObject == -1 && ((tileId = tileAt(sonicX >> 11, sonicY >> 11)) == 19 || tileId == 20)) {
         int cx = sonicX >> 14;
         int cy = sonicY >> 14;
         if (levelTiles[cy * levelWidth + cx] != 31) {
            hurtSonic(0);
         }
      }

   }

   private static void updateScatteredRings() {
      if (--burstTimer == 0) {
         projectileCount = 0;
      } else {
         int burstBase = burstY << 7;
         int lastIdx = projectileLast;

         for(int p = 0; p <= lastIdx; p += 4) {
            int px = projectiles[p + 0];
            int py;
            if ((py = projectiles[p + 1]) != 0) {
               int vx = projectiles[p + 2];
               int vy = projectiles[p + 3] + 112;
               int nx = px + vx;
               int ny = py + vy;
               int tileStartX;
               int tileEndX;
               if (vx > 0) {
                  tileStartX = px + burstBase >> 11;
                  tileEndX = nx + burstBase >> 11;
               } else {
                  tileStartX = px >> 11;
                  tileEndX = nx >> 11;
               }

               int tileYA = py + burstBase >> 11;
               int tileYB = ny + burstBase >> 11;
               boolean bounce = false;
               int hitP;
               if ((hitP = tileIndexAt(tileAt(tileEndX, tileYB))) >= 0 && hitP < 10) {
                  if (tileYB > tileYA) {
                     vy = -((vy >> 1) + (vy >> 2));
                     ny = (tileYB << 11) - burstBase;
                     if (vy < 0 && vy > -128) {
                        bounce = true;
                     }
                  } else if (tileEndX > tileStartX && tileYB == tileYA) {
                     vx = -vx;
                     nx = px;
                  } else if (tileEndX < tileStartX) {
                     vx = -vx;
                     nx = px;
                  }
               }

               int leftLimit = sonicX - 1152 - burstBase;
               int rightLimit = sonicX + 768;
               int topLimit = sonicY - 1920 - burstBase;
               int bottomLimit = sonicY - 128;
               boolean expiring = burstTimer > 45;
               if (bounce) {
                  projectiles[p + 1] = 0;
                  --projectileCount;
               } else if (!expiring && nx > leftLimit && nx < rightLimit && ny > topLimit && ny < bottomLimit) {
                  setRings(rings + 1);
                  projectiles[p + 1] = 0;
                  --projectileCount;
               } else {
                  projectiles[p + 0] = nx;
                  projectiles[p + 1] = ny;
                  projectiles[p + 2] = vx;
                  projectiles[p + 3] = vy;
               }
            }
         }

      }
   }

   private static void setRings(int newRings) {
      if (rings < 100 && newRings >= 100) {
         ++lives;
         livesDirty = true;
      }

      rings = newRings;
      ringsDirty = true;
      hudDirty = true;
      if (noRingsMode) {
         rings = 1;
      }

   }

   private static void giveItem(int kind) {
      switch(kind) {
      case 0:
         setRings(rings + 10);
         break;
      case 1:
         invincible = true;
         invincibleTimer = 175;
         break;
      case 2:
         bounceQueued = true;
         break;
      case 3:
         ++lives;
         livesDirty = true;
         hudDirty = true;
         break;
      default:
         break;
      }

   }

   private static int distance(int dx, int dy) {
      if (dx < 0) {
         dx = -dx;
      }

      if (dy < 0) {
         dy = -dy;
      }

      if (dy < dx) {
         int swap = dx;
         dx = dy;
         dy = swap;
      }

      // approximation of the euclidean distance
      return dy + (5 * dx >> 4);
   }

   private static void look(int lookDir) {
      if (lookDir == 0) {
         if (lookOffset <= 0 && lookOffset > -27) {
            lookOffset -= 3;
         }
      } else if (lookOffset >= 0 && lookOffset < 40) {
         lookOffset += 3;
      }

   }

   private static void markAnchor() {
      lookAnchor = sonicY >> 7;
   }

   private static void releaseAnchor() {
      if (lookAnchor != 0) {
         int anchorY = (sonicY >> 7) - 55 - 16;
         lookDelta = cameraY - anchorY;
         lookAnchor = 0;
      }

   }

   private static void updateCamera() {
      if (lookOffset > 0 && !AppContext.isKeyHeld(2)) {
         lookOffset -= 3;
         if (lookOffset < 0) {
            lookOffset = 0;
         }
      } else if (lookOffset < 0 && !AppContext.isKeyHeld(16)) {
         lookOffset += 3;
         if (lookOffset > 0) {
            lookOffset = 0;
         }
      }

      if (lookDelta > 0) {
         lookDelta -= 10;
         if (lookDelta < 0) {
            lookDelta = 0;
         }
      } else if (lookDelta < 0) {
         lookDelta += 10;
         if (lookDelta > 0) {
            lookDelta = 0;
         }
      }

      int anchorOffset = 0;
      if (lookAnchor != 0) {
         int curY = sonicY >> 7;
         if ((anchorOffset = lookAnchor - curY) > 27) {
            anchorOffset = 27;
         } else if (anchorOffset < 0) {
            anchorOffset = 0;
            lookAnchor = 0;
         }
      }

      cameraX = (sonicX >> 7) - 64;
      cameraY = (sonicY >> 7) - 55 - 16 + lookOffset + anchorOffset + lookDelta;
      if (cameraX < 0) {
         cameraX = 0;
      } else if (cameraX >= levelMaxX) {
         cameraX = levelMaxX - 1;
      }

      if (cameraY < 0) {
         cameraY = 0;
      } else if (cameraY >= levelMaxY) {
         cameraY = levelMaxY - 1;
      }

      cameraRight = cameraX + 128 - 1;
      cameraBottom = cameraY + 110 - 1;
   }

   private static void updateTimers() {
      if (gameState == 5) {
         ringBonus = rings * 100;
         long elapsed = System.currentTimeMillis() - levelStartTime;

         for(int i = 0; i < timeBonusLimits.length; i += 2) {
            if (elapsed < timeBonusLimits[i] * 1000) {
               timeBonus = timeBonusLimits[i + 1] * 1000;
               return;
            }
         }

      } else {
         if (hurt && --hurtTimer == 0) {
            hurt = false;
         }

         if (invincible && --invincibleTimer == 0) {
            invincible = false;
         }

         if (System.currentTimeMillis() - levelStartTime > 600000L && !timeOver) {
            hurtSonic(4);
            timeOver = true;
            timeDirty = true;
            hudDirty = true;
         }

         long slot;
         if ((slot = System.currentTimeMillis() / 900L) != lastTimeSlot && !timeOver) {
            timeDirty = true;
            hudDirty = true;
            lastTimeSlot = slot;
         }

         if (score != lastScoreMark) {
            // extra life every 50000 points
            if (lastScoreMark / 50000 < score / 50000) {
               ++lives;
               livesDirty = true;
               hudDirty = true;
            }

            lastScoreMark = score;
         }

      }
   }

   private static void updateGame() {
      prevX = sonicX;
      prevY = sonicY;
      updateSonic();
      updateTimers();
      if (sonicState != 11) {
         updateObjects();
         updateEnemies();
         checkHazardTiles();
         if (projectileCount > 0) {
            updateScatteredRings();
         }

         updateCamera();
      }
   }

   public static void update() {
      switch(gameState) {
      case 0:
         lives = 3;
         score = 0;
         lastScoreMark = 0;
         checkpointIndex = 0;
         break;
      case 1:
         break;
      case 2:
         if (AppContext.isKeyPressed(128)) {
            AppContext.stateHandler.switchScreen(true);
            return;
         }

         updateGame();
         return;
      case 3:
         resetLevel(true);
         gameState = 2;
         return;
      case 4:
         if (System.currentTimeMillis() - deathTime > 3000L || AppContext.isKeyPressed(16) || AppContext.isKeyPressed(32)) {
            if (timeOver && lives > 0) {
               timeOver = false;
               gameState = 3;
               return;
            }

            gameState = 0;
            AppContext.stateHandler.switchScreen(false);
            return;
         }

         return;
      case 5:
         if (System.currentTimeMillis() - deathTime > 3000L || AppContext.isKeyPressed(16) || AppContext.isKeyPressed(32)) {
            GameCanvas.dispatch(1);
            checkpointIndex = 0;
            if (zone == 1 && act == 2) {
               AppContext.stateHandler.switchScreen(false);
               return;
            }

            score += ringBonus + timeBonus;

            try {
               long startedAt = System.currentTimeMillis();
               if (act == 2) {
                  int nextZone = zone + 1;
                  unloadResources(1);
                  loadLevel(nextZone, 0);
               } else {
                  int nextAct = act + 1;
                  unloadResources(2);
                  loadLevel(zone, nextAct);
               }

               while(System.currentTimeMillis() - startedAt < 2000L) {
                  ;
               }

               gameState = 1;
               update();
            } catch (Exception ex) {
               ex.printStackTrace();
            }

            return;
         }

         return;
      default:
         return;
      }

      resetLevel(false);
      gameState = 2;
      loading = false;
   }

   private static int sinOf(int angle) {
      if (angle >= 360) {
         angle %= 360;
      } else if (angle < 0) {
         if (angle < -360) {
            angle %= 360;
         }

         angle += 360;
      }

      return sinTable[angle];
   }

   private static int cosOf(int angle) {
      angle += 90;
      if (angle >= 360) {
         angle %= 360;
      } else if (angle < 0) {
         if (angle < -360) {
            angle %= 360;
         }

         angle += 360;
      }

      return sinTable[angle];
   }

   static {
      gameState = 0;
      backgroundColors = new int[][]{{2228394, 6324448}, {170, 4499968}};
      actHeights = new int[]{25, 24, 24};
      startPositions = new byte[]{2, 30, 2, 9, 2, 30, 1, 20, 1, 20, 1, 12};
      walkStep = 2048;
      startSpeed = 12;
      maxSpeed = 1536;
      tileAngles = new short[]{0, 0, 338, -1, 22, -1, 350, 350, 10, 10};
      bobTable = new int[]{0, 2, 4, 6, 4, 2, 0};
      groundOffset = 0;
      zoneTileGroups = new int[][]{{0, 1, 2, 3, 4, 5, 11}, {6, 7, 8, 9, 10}};
      resourceIds = new int[]{131074, 131075, 131076, 131077, 131078, 131079, 131080, 131081, 131082, 131083, 131085, 131084};
      resourceCount = resourceIds.length;
      objectCategory = new int[]{0, 1, 1, 2, 3, 3, 4, 4, 4, 5, 5, 5, 5, 4, 8, 0, 4, 6, 6, 6, 7, 7, 0, 4, 8};
      objectTypeMap = new int[]{0, 1, 2, 3, 4, 9, 3, 5, 7, 3, 6, 8, 8, 8, 7, 7, -1, -1, -1, -1, -1, -1, -1, 11, 10};
      objectSize = new int[]{96, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, -1, -1, -1, -1, 16, 16, 64, 64};

      for(int row = 0; row < KeyMapper.slopeTables.length; ++row) {
         byte[] slope = KeyMapper.slopeTables[row];

         for(int col = 0; col < slope.length; ++col) {
            KeyMapper.slopeTables[row][col] = (byte)(100 * KeyMapper.slopeTables[row][col] / 100);
         }
      }

      platformCols = new int[]{3, 4, 4, 3};
      platformRows = new int[]{3, 3, 3, 3};
      deformTable = new byte[]{0, 1, 3, 4};
      deformLimits = new byte[]{1, 2, 3, 3, 2, 1};
      deformOffsets = new byte[6];
      projectiles = new int[128];
      zone = -1;
      act = -1;
      lastAct = -1;
      bobDir = 1;
      timeBonusLimits = new short[]{60, 50, 85, 10, 90, 5, 120, 4, 180, 3, 240, 2, Short.MAX_VALUE, 1};
      bonusValues = new short[]{100, 200, 500, 1000};
      sinTable = new short[360];
      int remainder = 1024 * 57;
      int accumulated = 0;

      // fixed-point sine table (1024 == 1.0) built by integration
      for(int step = 0; step <= 90; ++step) {
         int value = accumulated / 57;
         sinTable[step] = (short)value;
         remainder -= value;
         accumulated += remainder / 57;
      }

      for(int step = 1; step <= 90; ++step) {
         sinTable[step + 90] = sinTable[90 - step];
      }

      for(int step = 1; step < 180; ++step) {
         sinTable[step + 180] = (short)(-sinTable[step]);
      }

   }
}
