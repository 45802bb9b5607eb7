/**
 * Simulates one enemy per object on a world 512 pixels wide, using the shared DefenderCanvas ship,
 * random source, shot list and effect list. reset sets up movement and frames by type, and update
 * runs once per tick to move, wrap x, animate, fire and apply type-specific behaviour. A type 0
 * enemy chases its target, lifts it while stunning it, and removes both above the screen. die and
 * release turn an enemy into type 5. checkHit then either grants energy and score, for types 4 and
 * 5, or costs the ship a life.
 */
public final class Enemy
{
    boolean dead = false;        
    
    int x;
    int y;
    int hitX;
    int drift;
    int speedX;
    int speedY;
    int accel;
    int timer;
    int cooldown;
    byte type;
    byte prevType;
    byte stepTimer;
    int phase;
    int phaseStart;
    int phaseLimit;
    int phaseStep;
    int fireTimer;
    boolean stunned;
    /**
     * Linked enemy that a type 0 enemy chases and carries; the constructor never assigns one to
     * type 1.
     */
    Enemy target;    

    public Enemy(int x, int y, byte type, Enemy target)
    {
        this.type = type;
    
        this.x = x;
        this.y = y;
        if (type != 1) this.target = target;
        // For type 0, reset reads target.x, so the target must be assigned before this call.
        reset();        
    }

    /**
     * Frees any carried target, giving it a random wait, and a bounce if it was stunned, then
     * turns this enemy into a type 5 pickup; type 4 is left untouched.
     */
    public final void release()
    {
        if (this.type == 4) return;
        if (this.target != null)
        {
            // Shifting left then unsigned right clears the sign bit, so the remainder is 0 to 127.
            this.target.timer = (DefenderCanvas.random.nextInt() << 1 >>> 1) % 128;
            if (this.target.stunned)
            {
                this.target.accel = -3;
                this.target.speedY = 1;
                this.target.stunned = false;
                this.target.phaseStart = 6;
                this.target.phase = 6;
                this.target.phaseLimit = 9;
                this.target.phaseStep = 1;                
            }
            this.target = null;
        }
        die();
    }

    /**
     * The pickup shows frame 7 for 100 updates, then update switches it to frame 8 for 64 more,
     * then marks it dead.
     */
    public final void die()
    {
        this.type = 5;
        this.phaseStart = 7;
        this.phase = this.phaseStart;
        this.phaseLimit = this.phaseStart;
        this.phaseStep = 0;
        this.timer = 100;
    }

    /**
     * Only types below 1 fire, and only from mission 2 on. Each axis aims by the sign of the
     * difference, so a ship to the left and below gives dx -1 and dy 1. The next shot waits 24 to
     * 1303 updates.
     */
    public final void fire()
    {
        if (this.type < 1 && DefenderCanvas.mission >= 2)
        {
            int dx = 0;
            int dy = 0;            
            int sX = DefenderCanvas.ship.x;
            int sY = DefenderCanvas.ship.y;
            if (sX < this.x) dx = -1;
            else if (sX > this.x) dx = 1;
            if (sY < this.y) dy = -1;
            else if (sY > this.y) dy = 1;
            DefenderCanvas.shots.add(new Shot(1, (byte)1, this.x, this.y, dx, dy));
            this.fireTimer = 24 + ((DefenderCanvas.random.nextInt() << 1 >>> 1) % 1280); 
        } 
    }

    public final boolean update(int cameraX)
    {        
	    if (this.target != null && this.target.dead) 
	    {
	        this.target = null;
            if (this.speedY > 0) this.speedY = -1;
	    }
		// Types other than 1 and 5 move by speedX and speedY only every second update, because
		// timer is re-armed to 1 after each move.
		if (this.type == 1) 
		{
	        if (this.timer > 0) 
		    {
			    this.timer--;
            }
		}
		else if (this.type == 5) {
			if (this.timer > 0) {
				this.timer--;
            } else if (this.phase == 7) {
				this.timer = 64;
				this.phaseStart = 8;
				this.phase = this.phaseStart;
				this.phaseLimit = this.phaseStart;
				this.phaseStep = 0;                
			} else {
				this.dead = true;
            }
		} else if (this.timer > 0) {
			this.timer--;
		} else 
        {
    		this.timer = 1;                      
	        this.x += this.speedX;
	        this.y += this.speedY;                    	        
		}
		if (this.x < 0) this.x += 512;
		else if (this.x >= 512) this.x -= 512;
	    if (this.cooldown > 0) this.cooldown--;
	    if (this.fireTimer > 0) this.fireTimer--;
	    else this.fire();	
		if (this.stepTimer > 0) this.stepTimer = (byte)(this.stepTimer - 1);
		else 
		{            
		    // Frames advance every fourth update; type 1 uses every third update instead and also
		    // takes its horizontal step then.
		    this.stepTimer = 3;
		    if (this.type == 1) 
		    {
		        this.x += this.speedX;
		        this.stepTimer = 2;
		    }
		    // Frames bounce between phaseStart and phaseLimit, e.g. start 0, limit 3, step 1 gives
		    // 1, 2, 3, 2, 1, 0, 1.
		    this.phase += this.phaseStep;
		    if (this.phase >= this.phaseLimit || this.phase <= this.phaseStart) this.phaseStep = -this.phaseStep;
		    if (this.phase >= this.phaseLimit) this.phase = this.phaseLimit;
		    if (this.phase <= this.phaseStart) this.phase = this.phaseStart;
		}
		switch (this.type)
		{
		case 0:
		    if (this.target != null) 
            {
			    if (this.target.x > this.x) this.x += 2;
			    else if (this.target.x < this.x) this.x -= 2;
			    if (this.x < 0) this.x += 512;
			    else if (this.x >= 512) this.x -= 512;
		    }
		    // Near the ground a type 0 enemy stops, and it starts rising once within 8 pixels of
		    // its target's x.
		    if (this.y >= 96)
            {
                this.speedY = 0;
			    if (this.target != null && this.speedY >= 0
				&& this.x >= this.target.x - 8 && this.x <= this.target.x + 8) this.speedY = -1;
		    } else 
            {
                if (this.speedY < 0) 
                {
                    // carry the captured target upwards
                    if (this.target != null) 
                    {
                        this.target.y = this.y + 8;
                        this.target.stun();
                    }
                    if (this.y < -32) 
                    {
                        this.speedY = 0;
                        if (this.target != null) this.target.dead = true;
                        this.dead = true;
                    }
                } 
            }
            break;                    
		case 2:
		    // speedY swings by accel and accel flips past ±4. Starting at 3 with -1, it runs 2, 1,
		    // …, -5, then back up to 5.
		    this.speedY += this.accel;
		    if (this.speedY < -4 || this.speedY > 4) this.accel = -this.accel;
		    break;
		case 3:
		    // Gravity adds 1 to speedY every fourth update, up to 8, and reaching y 104 bounces it
		    // up at -8.
		    if (this.accel > 0) this.accel--;
		    else 
            {
			    this.accel = 3;
			    if (this.speedY < 8) this.speedY++;
			    if (this.y >= 104) 
                {
				    this.y = 104;
				    this.speedY = -8;
                }
	        } 
            break;       
		case 1:
		    if (!this.stunned) 
            {
		        if (this.y < 104)
                {
		            this.y += this.speedY;
		            if (this.speedY < 3) this.speedY++;
		        }    
		        if (this.y >= 104) 
                {
                    // A negative accel, set by release, gives bounces of -3, -2 and -1 while y 103
                    // keeps it off the ground. Horizontal speed is 3, against the sign of drift.
                    if (this.accel < 0) 
                    {
                        this.speedY = this.accel;
                        this.accel++;
                        this.y = 103;
                        if (this.drift == -1) this.speedX = 3;
                        else if (this.drift == 1) this.speedX = -3;
    			    } 
                    else 
                    {
    				    this.y = 104;
    				    this.speedY = 0;
    				    if (DefenderCanvas.ship.flashing) 
    				    {
    				        // Only re-picks a direction when not already walking at speed ±1: the
    				        // right half walks left on frames 10 to 12, the left half walks right
    				        // on frames 0 to 2.
    				        if (this.speedX > 2 || this.speedX < -2 || this.speedX == 0) 
    					    {
    						    if (this.x > 256) 
    						    {
    							    this.drift = -1;
    							    this.speedX = -1;
    							    this.phaseStart = 10;
    							    this.phaseLimit = 12;
    							    this.phaseStep = 1;
    							    if (this.phase > this.phaseLimit) this.phase = this.phaseStart;
    						    } 
    						    else 
    						    {
    							    this.speedX = 1;
    							    this.phaseStart = 0;
    							    this.phaseLimit = 2;
    							    this.phaseStep = 1;
    							    if (this.phase > this.phaseLimit) this.phase = this.phaseStart;
    						    }
    					    }
    				    } 
    				    else
                        {
    				        // Without a flashing ship, the ground walker stands still on frame 4.
    				        this.phaseStep = 0;
    					    this.phaseStart = 4;
    					    this.phaseLimit = this.phaseStart;
    					    this.phase = this.phaseStart;
    					    this.speedX = 0;
    				    }
    			    }
    		    }
    	    } 
    	    else 
    	    {
    		    // Every update while stunned (carried by an abductor) sets the ship's abduction alert.
    		    DefenderCanvas.ship.abductionAlert = true;
            }
    		break;
		default : 
	    }
        return true;        
	}

    /**
     * Repeated calls do nothing; the first one sets a 3 to 5 frame cycle and stops horizontal
     * motion.
     */
    public final void stun()
    {
        if (this.stunned) return;
        this.stunned = true;
        this.phaseStart = 3;
        this.phase = this.phaseStart;
        this.phaseLimit = 5;
        this.phaseStep = 1;
        this.speedX = 0;
    }

    public final void reset()
    {
	    this.speedX = 0;
	    this.speedY = 0;
	    this.accel = 0;
	    this.timer = 0;
	    this.stepTimer = 0;
	    this.phaseStep = 1;
	    // Only types 2 and 3 record prevType; other types leave it 0.
	    this.prevType = 0;
	    switch (this.type)
    	{    	
	    case 3:
            this.phaseStart = 9;
            this.phaseLimit = this.phaseStart;
            this.phase = this.phaseStart;
            this.phaseStep = 0;
            this.prevType = this.type;    
            break;
    	case 2:
    	    this.fireTimer = 24 + ((DefenderCanvas.random.nextInt() << 1 >>> 1) % 1280); 
            this.speedY = 3;
			this.accel = -1;
	        this.phaseStart = 4;
	        this.phaseLimit = 6;
	        this.phase = this.phaseStart;
	        this.phaseStep = 1;
	        this.cooldown = 10;
	        DefenderCanvas.effects.add(new Effect(this.x, this.y, (byte)1));
	        this.prevType = this.type;
			if (DefenderCanvas.ship.x < this.x) this.speedX = -3;
			else this.speedX = 3;
			break;
		case 1:
		    this.stunned = false;
		    // Drift records which half of the 512-pixel world the enemy starts in, and release
		    // later uses it to send the bounce away from that side.
		    if (this.x > 256) this.drift = -1;
		    else this.drift = 1;
            this.phase = 1;
            this.phaseLimit = 1;
            this.phaseStep = 0;
		    // The ground walker waits 50 to 177 updates before update lets it fall.
		    this.timer = 50 + ((DefenderCanvas.random.nextInt() << 1 >>> 1) % 128);
		    break;
		case 0:
		    this.fireTimer = 24 + ((DefenderCanvas.random.nextInt() << 1 >>> 1) % 1280); 
            // Places the enemy 4 pixels left of its target and starts it descending at 1 per move.
            this.x = this.target.x - 4;
		    this.speedY = 1;
            this.phaseStart = 0;
            this.phaseLimit = 3;
            this.phase = this.phaseStart;
            this.phaseStep = 1;
		    this.cooldown = 10;
		    DefenderCanvas.effects.add(new Effect(this.x, this.y, (byte)1));
		default :
    	}
	}

    public final void checkHit() 
    {
        // cooldown, set to 10 by reset for types 0 and 2, makes fresh enemies harmless until
        // update has counted it down.
        if (this.dead || this.cooldown != 0) return;
        // Overlap with touching edges counting: the ship spans 12 pixels from screenX and the enemy
        // 8 from hitX. Both are 8 tall.
        if (DefenderCanvas.ship.screenX > this.hitX + 8 || DefenderCanvas.ship.screenX + 12 < this.hitX) return;
        if (DefenderCanvas.ship.y > this.y + 8 || DefenderCanvas.ship.y + 8 < this.y) return;
        if (this.type == 4) 
        {
            this.dead = true;
            DefenderCanvas.ship.flashing = true;
            DefenderCanvas.ship.flashTimer = 50;            
            return;
        } 
        else if (this.type == 5) 
        {
            this.dead = true;
            // Frame 7 is the first 100 updates after die, worth 25 energy and 5 in the tens digit;
            // frame 8 is worth 10 energy and 1.
            if (this.phase == 7) 
            {
                DefenderCanvas.ship.energy += 25;
                DefenderCanvas.ship.addScore(0, 0, 0, 5, 0);
                DefenderCanvas.effects.add(new Effect(this.x, this.y - 8, (byte)3));
            } 
            else
            {
                DefenderCanvas.ship.energy += 10;
                DefenderCanvas.ship.addScore(0, 0, 0, 1, 0);
                DefenderCanvas.effects.add(new Effect(this.x, this.y - 8, (byte)2));                
            }            
        } 
        else 
        {
            DefenderCanvas.ship.loseLife();
        }
    }        
}
