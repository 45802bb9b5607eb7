/**
 * Keeps the player ship's state and runs it once per tick through update. update caps energy,
 * which starts flashing, counts down the cooldowns, and freezes the ship while hitPause runs.
 * Otherwise it animates, ramps speed toward dirX, tilts by vertical speed, wraps x at 512 and
 * hides the ship during respawnTimer. Score is held as five decimal digits: addScore adds and
 * carries, and updateScore folds them into score.
 */
public final class Player 
{
    public int x;        
    public int y;        
    public int cameraLead;     
    public int screenX;       
    public int speedX;   
    public int speedY;   
    public int fireCooldown;   
    /**
     * Index 0 holds ten-thousands and index 4 holds units.
     */
    public int[] scoreDigits = new int[5];  
    public int score;    
    public int respawnTimer;    
    public int tilt;     
    public int frameOffset;   
    public int animFrame;   
    public int flashTimer;
    public int energy;
    public byte dirX;    
    public byte lives;        
    public byte hitPause;     
    public byte animTimer;        
    public boolean hidden;    
    public boolean flashing;        
    public boolean abductionAlert;

    /**
     * Besides zeroing the digits, ends any hit pause and flashing.
     */
    public final void clearScoreDigits()
    {
        this.hitPause = 0;
        for (int i = 5; --i >= 0;) this.scoreDigits[i] = 0;
        this.flashing = false;        
    }

    public final void spawn(int gridX, int gridY)
    {
        // Grid cells are 16 pixels, so spawn(3, 2) places the ship at (48, 32), hidden for 25
        // updates.
        this.x = gridX << 4;
        this.y = gridY << 4;
        this.speedY = 0;
        this.speedX = 0;
        this.tilt = 0;
        this.animTimer = 1;
        this.animFrame = 0;
        this.frameOffset = 0;
        this.dirX = 1;
        this.hidden = true;
        this.respawnTimer = 25;
        this.fireCooldown = 0;
        this.cameraLead = 0;
        this.flashing = false;
        this.flashTimer = 0;
        this.abductionAlert = false;
        this.energy = 0;
        this.lives = 3;
        DefenderCanvas.needsRedraw = true;
    }

    public final void updateScore()
    {
        // Digits {0, 1, 2, 3, 4} give 1234.
        this.score = this.scoreDigits[4] + this.scoreDigits[3] * 10 
        + this.scoreDigits[2] * 100 + this.scoreDigits[1] * 1000 
        + this.scoreDigits[0] * 10000;
    }

    public final void addScore(int tenThousands, int thousands, int hundreds, int tens, int units)
    {
        int i = 5;
        this.scoreDigits[4] += units;       
        this.scoreDigits[3] += tens;       
        this.scoreDigits[2] += hundreds;       
        this.scoreDigits[1] += thousands;
        this.scoreDigits[0] += tenThousands;
        // carry overflowing digits into the next higher one; the top digit has none and keeps counting
        while (--i > 0)
        {
            while (this.scoreDigits[i] > 9)
            {
                this.scoreDigits[i] -= 10;
                this.scoreDigits[i - 1]++;
            }
        }
    }

    public final void loseLife()
    {
        // While hidden or paused, hits are ignored; with cheatEnabled, respawnTimer is still set
        // but lives and hitPause stay unchanged.
        if (this.hidden || this.hitPause > 0) return;
        this.respawnTimer = 40; 
        if (!DefenderCanvas.cheatEnabled)
        {
	        this.lives--;
	        this.hitPause = 20;
	    }    
        if (this.lives == 0)
        {
            // Losing the last life pauses for 64 updates and fixes the final score.
            this.hitPause = 64;
            updateScore();
        }
    }

    public final void fire(EntityList shots)
    {
        if (this.fireCooldown != 0 || this.hitPause > 0) return;
        // dx is dirX shifted by 4, so the shot moves 16 pixels per move; the next shot waits 4
        // updates.
        shots.add(new Shot(0, (byte)0, this.x, this.y, this.dirX << 4, 0));
        this.fireCooldown = 4;
    }

    public final void update()
    {
        // Reaching the 1000 energy cap starts flashing once, for 50 updates.
        if (this.energy > 1000)
        {
            this.energy = 1000;
            if (!this.flashing)
            {
                this.flashing = true;
                this.flashTimer = 50;
            }
        } 
        if (this.fireCooldown > 0) this.fireCooldown--;
        if (this.flashTimer > 0) this.flashTimer--;
        // During a hit pause the ship stays hidden and skips animation and movement.
        if (this.hitPause > 0)
        {
            this.hitPause--;
            this.hidden = true;
            return;
        }

        if (this.animTimer > 0) this.animTimer--;
        else 
        {
            this.animTimer = 3;
            // Frames cycle 0, 16, 32, 48 with one step every fourth update.
            this.animFrame += 16;
            if (this.animFrame > 48) this.animFrame = 0;
        }
        int smX = 0;
        int smY = 0;
        int bgX = 0;
        int bgY = 0;

	    // Speed ramps by 1 per update toward ±3 in the facing direction; a dirX of 0 leaves speedX
	    // unchanged.
	    if (this.dirX == 1) 
	    {
	        if (this.speedX < 3) this.speedX++;
	        this.frameOffset = 0;
	        // cameraLead stops at -48 facing right and at 32 facing left.
	        if (this.cameraLead > -48) this.cameraLead -= 4;
	    } 
	    else if (this.dirX == -1) 
	    {
	        if (this.speedX > -3) this.speedX--;
	        this.frameOffset = 8;
            if (this.cameraLead < 32) this.cameraLead += 4;
        }
	    // Tilt is 0 when rising, 24 when falling and 12 when level.
	    if (this.speedY < 0) 
	    {
            this.tilt = 0;        
        }
        else if (this.speedY > 0) this.tilt = 24;        
        else this.tilt = 12;                

        this.x += this.speedX;
        this.y += this.speedY;
        if (this.x > 512) this.x -= 512;
        if (this.x < 0) this.x += 512;

        if (this.respawnTimer > 0)
        {
            this.respawnTimer--;
            this.hidden = true;
        }
        else this.hidden = false;
            
    }
}
