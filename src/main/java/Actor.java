/*
 * Models one map entity as a position, combat stats and a small byte state machine. update
 * advances the entity one tick from a command, keeps GameCanvas.unitGrid pointing at the tile it
 * holds, and moves projectiles one step along their facing. draw picks sprite frames from state,
 * facing, rank and palette. GameCanvas.toTileCoords returns its result through the shared tileX
 * and tileY, so each result is read before the next call.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One map entity. Kind 0 draws from playerSheet, positive kinds draw as layered units from
 * soldierSheet, other negative kinds draw from itemSheet, and kinds at or below -100 fly as
 * projectiles.
 */
public final class Actor
{
	int kind;
	/**
	 * Position before the current update; a blocked move restores it, and the old unitGrid cell is
	 * cleared from it.
	 */
	int lastX;
	int lastY;
	int x;
	int y;
	int typeIndex;
	boolean alive;
	int level;
	int life;
	int damage;
	int anchorX;
	int anchorY;
	boolean awake = false;
	int maxLife;
	/**
	 * 1 is idle and the only state that takes commands; 0 and 2 are one-tick step poses; 3 to 5
	 * and, for the player, 6 to 9 are action sequences; 10 is an extra tick; negative values count
	 * up to idle.
	 */
	byte state;
	byte rank;
	byte facing;
	byte lastFacing;
	byte tier;
	byte palette;
	/**
	 * Written into unitGrid as the entity's id on each move; projectiles also use it to pick their
	 * frame.
	 */
	int variant;
	/**
	 * Flips on every step, so consecutive steps alternate between poses 2 and 0, starting with 2.
	 */
	boolean toggle;

	public Actor(int kind, int variant)
	{
		this.kind = kind;
		this.alive = true;
		this.variant = variant;
		this.x = 0;
		this.y = 0;
		this.facing = 0;
		this.state = 1;
		// Kind 27 gives palette 1 and rank 7/4+1 = 2. For non-negative kinds, rank is always 1
		// to 5.
		this.palette = (byte)(this.kind / 20);
		this.rank = (byte)((this.kind % 20) / 4 + 1);
		this.life = 100;
		this.maxLife = 100;
	}

	/**
	 * Sets last and anchor coordinates along with the current ones, so the next move starts from
	 * and clears this tile.
	 */
	final void setPosition(byte posX, byte posY)
	{
		this.x = posX;
		this.lastX = posX;
		this.anchorX = posX;
		this.y = posY;
		this.lastY = posY;
		this.anchorY = posY;
	}

	/**
	 * Example: level 8, typeIndex 13 and difficulty 2 give life 40*5/3 = 66, damage 22*3/2 = 33,
	 * facing 13/5 = 2 and tier 8/6+1 = 2.
	 */
	final void initStats()
	{
		byte[] damageTable =
		{ 4, 9, 15, 22, 30 };
		byte[] lifeTable =
		{ 20, 30, 40, 55, 75, 127 };
		this.life = lifeTable[this.level % 6];
		this.damage = damageTable[this.typeIndex % 5];
		// Scaling uses integer division, so at difficulty 0 a life of 55 becomes 33 and a damage
		// of 9 becomes 6.
		if (GameCanvas.difficulty == 0)
		{
			this.life = this.life * 3 / 5;
			this.damage = this.damage * 3 / 4;
		}
		if (GameCanvas.difficulty == 2)
		{
			this.life = this.life * 5 / 3;
			this.damage = this.damage * 3 / 2;
		}
		this.maxLife = this.life;
		this.facing = (byte)((this.typeIndex % 20) / 5);
		this.lastFacing = this.facing;
		this.tier = (byte)(this.level / 6 + 1);
		// Rank 4 units never step in update; they only turn.
		if (this.rank == 4)
			this.awake = true;
	}

	/**
	 * Runs one tick. Command -1 does nothing, 0 to 3 turn or step, 4 starts the action sequence
	 * and 5 starts the player-only sequence; commands are ignored outside state 1.
	 */
	final void update(byte command) throws Exception
	{
		this.lastX = this.x;
		this.lastY = this.y;
		// Only positive kinds die here. Their unitGrid cell is cleared so the tile frees up, and
		// every later tick returns early.
		if ((this.kind > 0) && (this.life <= 0))
		{
			this.alive = false;
			GameCanvas.toTileCoords(this.x, this.y);
			GameCanvas.unitGrid[GameCanvas.tileX][GameCanvas.tileY] = -1;
		}
		if (!this.alive)
			return;
		// A negative state counts up: -2 becomes -1, and -1 reaches 0 and is set to 1 in the same
		// tick. Kinds 0, 84 and 99 return to 1 at once.
		if ((this.kind >= 0) && (this.state < 0))
		{
			if ((this.kind > 0) && (++this.state == 0))
				this.state = 1;
			if ((this.kind == 0) || (this.kind == 99) || (this.kind == 84))
				this.state = 1;
			return;
		}
		if ((this.kind >= 0) && (this.state == 1))
			switch (command)
			{
			case -1:
				return;
			case 0:
			case 1:
			case 2:
			case 3:
				// first press turns, a second press in the same direction moves
				if (this.facing == command)
				{
					if (this.rank == 4)
						return;
					this.x += GameCanvas.DIRECTIONS[command][0];
					this.y += GameCanvas.DIRECTIONS[command][1];
					if (!GameCanvas.isTileFree(this.x, this.y, this.kind == 0))
					{
						this.x = this.lastX;
						this.y = this.lastY;
					}
					// The old cell is cleared before the new one is marked. A blocked move, where
					// both are the same tile, therefore still ends marked with variant.
					GameCanvas.toTileCoords(this.lastX, this.lastY);
					GameCanvas.unitGrid[GameCanvas.tileX][GameCanvas.tileY] = -1;
					GameCanvas.toTileCoords(this.x, this.y);
					GameCanvas.unitGrid[GameCanvas.tileX][GameCanvas.tileY] = (short)this.variant;
					// A blocked step still enters a step pose and flips toggle.
					this.state = (byte)(this.toggle ? 0 : 2);
					this.toggle = (!this.toggle);
					return;
				}
				this.facing = command;
				return;
			case 4:
				this.state = 3;
				return;
			case 5:
				if (this.kind == 0)
					this.state = 6;
				return;
			}
		// Sequences advance one state per tick. The action sequence runs 3, 4, 5, then goes to 10
		// for the player and ranks 3 and 5, or to -1 for the rest. The player's 6 to 9 run into -1
		// the same way, and each -1 returns to 1 a tick later.
		if (this.kind >= 0)
			switch (this.state)
			{
			case 9:
			case 10:
				this.state = -1;
				break;
			case 0:
			case 2:
				this.state = 1;
				break;
			case 3:
			case 4:
			case 6:
			case 7:
			case 8:
				this.state = (byte)(this.state + 1);
				break;
			case 5:
				if ((this.kind == 0) || (this.rank == 3) || (this.rank == 5))
					this.state = 10;
				else
					this.state = -1;
				break;
			}
		// projectiles fly straight until their life runs out or they leave the map
		if (this.kind <= -100)
		{
			// Counting down from the current life, a projectile lasts 100 ticks when it starts
			// with the constructor's life.
			this.life -= 1;
			if (this.life <= 0)
				this.alive = false;
			this.x += GameCanvas.DIRECTIONS[this.facing][0];
			this.y += GameCanvas.DIRECTIONS[this.facing][1];
			this.lastX = this.x;
			this.lastY = this.y;
			GameCanvas.toTileCoords(this.lastX, this.lastY);
			if ((GameCanvas.tileX < 0) || (GameCanvas.tileY < 0) || (GameCanvas.tileX >= GameCanvas.mapCols) || (GameCanvas.tileY >= GameCanvas.mapRows))
				this.alive = false;
		}
	}

	final void draw(Graphics g, int screenX, int screenY) throws Exception
	{
		if (!this.alive)
			return;
		// playerSheet holds 11 frames per facing, so facing 2 in state 3 draws frame 25. States 5,
		// 8, 9 and 10 add an overlay frame.
		if (this.kind == 0)
		{
			// States below zero show the idle frame, with -2 using column 1 instead of 0.
			if (this.state < 0)
				if (this.state == -2)
					GameCanvas.playerSheet.drawFrame(g, 1 + this.facing * 11, 1, screenX, screenY);
				else
					GameCanvas.playerSheet.drawFrame(g, 1 + this.facing * 11, 0, screenX, screenY);
			else if (this.state <= 8)
				GameCanvas.playerSheet.drawFrame(g, this.state + this.facing * 11, 0, screenX, screenY);
			if (this.state == 5)
				GameCanvas.playerSheet.drawFrame(g, 9 + this.facing * 11, 0, screenX, screenY);
			if (this.state == 8)
				GameCanvas.playerSheet.drawFrame(g, 10 + this.facing * 11, 0, screenX, screenY);
			if (this.state == 9)
				GameCanvas.playerSheet.drawFrame(g, 8 + this.facing * 11, 0, screenX, screenY);
			if (this.state == 10)
				GameCanvas.playerSheet.drawFrame(g, 5 + this.facing * 11, 0, screenX, screenY);
		}
		else if (this.kind > 0)
		{
			// A unit is drawn as a body, a rank layer (1 + rank*3) and a weapon layer (kind % 4),
			// each shifted by facing*framesPerFacing. With 40 frames framesPerFacing is 10, and
			// facing 1 with rank 2 puts the rank layer at 17.
			byte framesPerFacing = (byte)(GameCanvas.soldierSheet.frameCount / 4);
			byte[] weaponOffsets;
			switch (this.state)
			{
			case -2:
				// State -2 draws all three layers from the sheet's last column rather than the
				// entity's palette.
				GameCanvas.soldierSheet.drawFrame(g, framesPerFacing - 5 + this.facing * framesPerFacing, GameCanvas.soldierSheet.columns - 1, screenX, screenY - 1);
				GameCanvas.soldierSheet.drawFrame(g, 1 + this.rank * 3 + this.facing * framesPerFacing, GameCanvas.soldierSheet.columns - 1, screenX, screenY - 1);
				GameCanvas.soldierSheet.drawFrame(g, this.kind % 4 + this.facing * framesPerFacing, GameCanvas.soldierSheet.columns - 1, screenX, screenY - 1);
				break;
			case -1:
				if (this.rank == 4)
				{
					GameCanvas.soldierSheet.drawFrame(g, framesPerFacing - 5 + this.facing * framesPerFacing, 0, screenX, screenY - 1);
					// At rank 4 the rank layer shifts by two frames, so rank 4 at facing 0 uses
					// frame 15 instead of 13.
					GameCanvas.soldierSheet.drawFrame(g, 1 + this.rank * 3 + 5 - 3 + this.facing * framesPerFacing, this.palette, screenX, screenY - 1);
					GameCanvas.soldierSheet.drawFrame(g, this.kind % 4 + this.facing * framesPerFacing, this.palette, screenX, screenY - 1);
				}
				else
				{
					GameCanvas.soldierSheet.drawFrame(g, framesPerFacing - 5 + this.facing * framesPerFacing, 0, screenX, screenY - 1);
					GameCanvas.soldierSheet.drawFrame(g, 1 + this.rank * 3 + this.facing * framesPerFacing, this.palette, screenX, screenY - 1);
					GameCanvas.soldierSheet.drawFrame(g, this.kind % 4 + this.facing * framesPerFacing, this.palette, screenX, screenY - 1);
				}
				break;
			case 1:
				GameCanvas.soldierSheet.drawFrame(g, framesPerFacing - 5 + this.facing * framesPerFacing, 0, screenX, screenY - 1);
				GameCanvas.soldierSheet.drawFrame(g, 1 + this.rank * 3 + this.facing * framesPerFacing, this.palette, screenX, screenY - 1);
				GameCanvas.soldierSheet.drawFrame(g, this.kind % 4 + this.facing * framesPerFacing, this.palette, screenX, screenY - 1);
				break;
			case 0:
			case 2:
				// Step poses use body frame framesPerFacing-4 for state 0 and framesPerFacing-3 for
				// state 2, without the one-pixel lift.
				GameCanvas.soldierSheet.drawFrame(g, this.state / 2 + (framesPerFacing - 4) + this.facing * framesPerFacing, 0, screenX, screenY);
				GameCanvas.soldierSheet.drawFrame(g, 1 + this.rank * 3 + this.facing * framesPerFacing, this.palette, screenX, screenY);
				GameCanvas.soldierSheet.drawFrame(g, this.kind % 4 + this.facing * framesPerFacing, this.palette, screenX, screenY);
				break;
			case 3:
			case 4:
			case 5:
				// weaponOffsets holds (dx, dy) pairs, six bytes per facing for states 3 to 5. Rank
				// 1 at facing 2 in state 4 reads indexes 14 and 15, and rank 2 reads from index 24
				// on.
				weaponOffsets = new byte[]
				{ 0, 0, -2, 0, -1, 0, 0, 0, 1, 0, 1, 0, 0, 0, -1, 1, 0, 1, 0, 0, 0, 0, -1, -1, 1, 0, 0, 0, -1, 0, -1, 0, 0, 0, 2, 0, 1, 0, 0, 0, -1, 0, -1, 0, 0, 0, 1, 0 };
				byte[] rankTwoFrames =
				{ 8, 7, 9, -2, -4, -1 };
				if (this.rank == 1)
				{
					GameCanvas.soldierSheet.drawFrame(g, framesPerFacing - 3 + this.facing * framesPerFacing, 0, screenX, screenY);
					GameCanvas.soldierSheet.drawFrame(g, 1 + this.rank * 3 + this.state - 3 + this.facing * framesPerFacing, this.palette, screenX, screenY);
					GameCanvas.soldierSheet.drawFrame(g, this.kind % 4 + this.facing * framesPerFacing, this.palette, screenX + weaponOffsets[(this.facing * 6 + (this.state - 3) * 2)], screenY + weaponOffsets[(this.facing * 6 + (this.state - 3) * 2 + 1)]);
				}
				else if (this.rank == 2)
				{
					// Rank 2 takes its body offset from the last three rankTwoFrames entries (by
					// state) and its rank layer from the first three (by state - 3).
					GameCanvas.soldierSheet.drawFrame(g, framesPerFacing + rankTwoFrames[this.state] + this.facing * framesPerFacing, 0, screenX, screenY);
					GameCanvas.soldierSheet.drawFrame(g, rankTwoFrames[(this.state - 3)] + this.facing * framesPerFacing, this.palette, screenX, screenY);
					GameCanvas.soldierSheet.drawFrame(g, this.kind % 4 + this.facing * framesPerFacing, this.palette, screenX + weaponOffsets[(4 * 6 + this.facing * 6 + (this.state - 3) * 2)], screenY + weaponOffsets[(4 * 6 + this.facing * 6 + (this.state - 3) * 2 + 1)]);
				}
				else
				{
					// Ranks other than 1 and 2 keep the lifted idle body and advance only the rank
					// layer, by state - 3.
					GameCanvas.soldierSheet.drawFrame(g, framesPerFacing - 5 + this.facing * framesPerFacing, 0, screenX, screenY - 1);
					GameCanvas.soldierSheet.drawFrame(g, 1 + this.rank * 3 + this.state - 3 + this.facing * framesPerFacing, this.palette, screenX, screenY - 1);
					GameCanvas.soldierSheet.drawFrame(g, this.kind % 4 + this.facing * framesPerFacing, this.palette, screenX, screenY - 1);
				}
				break;
			case 10:
				GameCanvas.soldierSheet.drawFrame(g, framesPerFacing - 5 + this.facing * framesPerFacing, 0, screenX, screenY - 1);
				GameCanvas.soldierSheet.drawFrame(g, 1 + this.rank * 3 + 1 + this.facing * framesPerFacing, this.palette, screenX, screenY - 1);
				GameCanvas.soldierSheet.drawFrame(g, this.kind % 4 + this.facing * framesPerFacing, this.palette, screenX, screenY - 1);
				break;
			}
		}
		// Projectile frames count back from the end of itemSheet, so 20 frames and variant 1 give
		// frame 14.
		if (this.kind <= -100)
			GameCanvas.itemSheet.drawFrame(g, GameCanvas.itemSheet.frameCount - 1 - (4 + this.variant), 0, screenX, screenY);
		else if (this.kind < 0)
			GameCanvas.itemSheet.drawFrame(g, -this.kind, 0, screenX, screenY);
	}
}
