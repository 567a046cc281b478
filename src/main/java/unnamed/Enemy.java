/*
 * Runs one enemy unit: the constructor sets up type 0 as a chaser that can wander near a home
 * point, and type 2 as a small unit animated from the explosion sheet. think() moves the unit
 * according to state. paintEntity both draws it and advances some transitions: state 1 goes to 5
 * when the contact animation ends, and state 2 sets triggered. Both therefore have to run every
 * frame for the state machine to make progress. load and onEvent take health and speed from static
 * per-level tables that all instances share.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 敌人
 */
public final class Enemy extends Entity {
	
	/**
	 * 最大生命值
	 */
	public static int[] healthByLevel;
	/**
	 * 速度
	 */
	public static int[] speedByLevel;
	
	/**
	 * 追击时的速度
	 */
	public static int[] chaseSpeedByLevel;  

	/**
	 * Boss的速度
	 */
	private static int bossSpeed;  
	
	/**
	 * 接触伤害
	 */
	private static final int[] damageByType;
	
	/**
	 * Built on the first type-0 construction and reused by later ones; once resetSharedSprite
	 * clears it, the next type-0 enemy loads it again.
	 */
	private static AnimatedSprite sharedSprite;
	
	static {
		chaseSpeedByLevel = new int[]{70, 176, 256};
		// Indexed by a level byte from load or a SpawnInfo index, so the valid indices are 0 to 2;
		// any other index throws ArrayIndexOutOfBoundsException.
		healthByLevel = new int[]{64, 128, 192};
		speedByLevel = new int[]{35, 70, 135};
		
		// Indexed by type rather than by level: 64 for type 0 and 128 for type 1.
		damageByType = new int[]{64, 128};
		
		// Used only by onEvent for type 2.
		bossSpeed = 256;
	}
	
	/**
	 * 状态（0 - 追踪，1 - 接触目标后，2 - 死亡，3 - 减伤，5 - 停顿，6 - 游荡）
	 */
	private byte state;
	
	private byte type;
	
	/**
	 * Set by onRelease; every wander target is picked relative to this point.
	 */
	private int homeX, homeY;
	
	/**
	 * think() lowers it by one per call. It is set to 15 after a contact animation and after each
	 * new wander point.
	 */
	private byte cooldown;
	
	public static void resetSharedSprite(){
		sharedSprite = null;
	}
	
	public Enemy(byte etype,GameObject target, int x, int y){
		super(target,x,y,(byte) -1);
		
		this.type = etype;
		this.active = true;
		
		switch (type) {
		case 0:
			if(sharedSprite==null){
				sharedSprite = new AnimatedSprite("/zako_sam");
			}
			this.animator = sharedSprite.newDefaultAnimator();
			
			// Without a target the enemy starts wandering around its creation point at once.
			if (target == null) {
				onRelease();
				return;
			}
			state = 0;
			return;
		case 2:
			setSize(10, 10);
			
			state = 0;
			
			this.health = 64;

			if (GameObject.explosionSheet == null) {
				GameObject.explosionSheet = new AnimatedSprite("/boss_03_other");
			}
			
			this.animator = GameObject.explosionSheet.newAnimator(0, true, 0);
			
			break;
		}
	}
	
	/**
	 * 从文件读取生成信息
	 */
	public final void load(DataInputStream s) throws IOException {
		// Each record is seven bytes: tileId, tileY, a health level, a speed level, then three
		// bytes that are skipped.
		this.tileId = s.readByte();
		this.tileY = s.readByte();
		
		this.health = Enemy.healthByLevel[s.readByte()];
		this.speed = Enemy.speedByLevel[s.readByte()];
		
		s.readByte();
		s.readByte();
		s.readByte();
	}
	
	public final int getAimY() {
		if (type == 2) {
			return super.getAimY();
		}
		else {
			// Positions are shifted right by 6 for the screen elsewhere in this class, so 1280
			// units is 20 pixels above y.
			return y - 1280;
		}
	}

	public final void applyDamageAmount(int damage){
		// In state 3, 64 points are absorbed: 100 damage becomes 36, and 50 becomes 0.
		if(state==3){
			if(damage > 64){
				damage -= 64;
			}else{
				damage = 0;
			}
		}
		
		// health holds this enemy's hit points here: damage subtracts from it and the enemy
		// dies at 0 or below.
		health -= damage;
		switch(type){
		case 2:
			break;
		default:
			// nextInt(1) always returns 0, so effect 3 plays when damage gets through and effect 6
			// plays, 20 pixels higher, when all of it is absorbed.
			EffectPool.spawn(GameObject.fireSheet, damage>0 ? 3 + RandomSource.random.nextInt(1) : 6, this.x >> 6, (this.y >> 6)+((damage==0)?-20:0), 0);
			break;
		}
		
		
		// On death type 0 goes inactive and enters state 2, where paintEntity plays the death
		// animation in reverse. Type 2 plays animation 1 once instead.
		if(this.health <= 0){
			switch(type){
			case 0:
				this.finished = true;
				this.active = false;
				state = 2;
				return;
				
			case 2:
				this.finished = true;
				this.animator.setAnimation(1);
				this.animator.looping=false;
				break;
			}
		}
	}

	public final boolean isGone() {
		if (type == 2) {
			// Type 2 is gone only when the finished flag is set and its non-looping animation has
			// also ended.
			if (this.animator.finished && this.finished) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			if (super.isGone() || this.isVeryFarOffscreen()) {
				return true;
			}
			else {
				return false;
			}
		}
	}
	
	
	
	public final void paintEntity(Graphics g) {
		
		// 阴影
		if ((type == 0 || type == 1) && !this.finished) {
			drawSpriteAt(g, GameObject.shadowFrame);
		}
		
		switch(state){
		case 0:
		case 8:
			switch(type){
			case 0:	
				// Only speeds above 100 pass 15 instead of 10: speed level 2 (135) and chase
				// levels 1 and 2 (176 and 256).
				drawAnimated(g,this.animator,this.speed>100?15:10,true);
				break;
			case 2:
				drawSpriteAt(g, this.animator);
				break;
			}
			break;
		case 1:
			switch(type){
			case 0:
				drawAnimated(g,this.animator,5,false);
				break;
			}
			
			// think() returns at once in state 1, so this check is the only way out of it: a
			// 15-tick pause in state 5, then back to chasing.
			if(this.animator.finished){
				this.cooldown = 15;
				this.state=5;
			}
			break;
		case 2://死亡
			switch(type){
			case 0:
				drawAnimatedReverse(g,this.animator,20,false);
				break;
			}
			if(this.animator.finished){
				// Set only after the reversed death animation has finished.
				this.triggered = true;
			}
			break;
		
		case 3:
			drawAnimated(g,this.animator,0,true);
			break;
		case 4:
			drawAnimated(g,this.animator,0,true);
			break;
		case 5:
		case 7:
			drawSpriteAt(g,this.animator);
			break;
		case 6://游荡
			drawAnimated(g,this.animator,this.speed>100?15:10,true);
			break;
		}
	}

	/**
	 * 追踪目标，或在生成点附近游荡
	 */
	public final void think() {
		
		if(this.cooldown>0)
			this.cooldown--;
		
		switch(this.state){
		case 0: // 追踪
			
			switch(this.type){
			case 0:
				// Type 0 uses chaseSpeedByLevel while the player aims at it; it is larger than
				// speedByLevel at every index. Without a SpawnInfo the speed stays as set.
				if(this.spawnInfo == null)
					break;
				if(this.isTargetedByPlayer())
					this.speed = Enemy.chaseSpeedByLevel[this.spawnInfo.speedIndex];
				else
					this.speed = Enemy.speedByLevel[this.spawnInfo.speedIndex];
				break;
			}
			
			// With a negative tileId the enemy follows syncPosition instead of stepping toward its
			// target.
			if (tileId >= 0) {
				steer();
			} else {
				syncPosition();
			}			
			stepX();
			stepY();
			resolveCollisions();
			
			// Type 2 deals 64 on contact and ends itself at once, reporting to stage.checkKill.
			// Other types move to state 1 and do no more damage until state 5 ends.
			if(this.overlaps(target)){
				if(this.type==2){
					target.onHit(64,this);
					this.finished = true;
					GameObject.stage.checkKill(this);
					this.animator.setAnimation(1);
					this.animator.looping=false;
					return;
				}else{
					// Contact damage comes from damageByType, which only has entries for types 0 and
					// 1.
					target.onHit(Enemy.damageByType[this.type],this);
					this.state = 1;
					return;
				}
			}
			break;
		case 1:
			return;
		case 2:
			return;
		case 4:
			return;
		case 5:
			// After the pause the enemy returns to chasing.
			if(this.cooldown == 0){
				this.state = 0;
			}
			break;
		case 6: // 游荡
			
			if(this.cooldown>0)
				return;
			
			// A fixed wander speed that replaces the level speed; back in state 0, type 0 restores
			// a table speed only if it has a spawnInfo.
			this.speed = 96;
			stepX();
			stepY();
			resolveCollisions();
			
			// A new wander point is picked once blockedX or blockedY is set or the current point is
			// reached, followed by a 15 tick pause.
			if(this.blockedX || this.blockedY || ( this.x == this.targetX && this.y == this.targetY)){
				
				//换新目标
				int d = RandomSource.random.nextInt(360);
				// d is an angle from 0 to 359 passed to Draw.cos and Draw.sin, so each new point
				// sits on a circle around home.
				this.targetX = homeX + ((Draw.cos(d)*960)/100);
				this.targetY = homeY + ((Draw.sin(d)*960)/100);
				this.cooldown = 15;
				return;
			}
			
			break;
		}
	}
	
	public final void applyDamageFromUnit(GameObject other, int damage) {
		// Type 0 handles unit damage itself: it jumps to the other unit's position and dies there
		// without taking the normal health path. A null other unit is ignored.
		if (type != 0) {
			super.applyDamageFromUnit(other, damage);
			return;
		}
		
		if(other == null)
			return;
		
		this.setPosition(other.x, other.y);
		this.health = 0;
		this.state=2;
		active = false;
	}
	
	public final void onEvent(SpawnInfo sp) {
		switch (type) {
		case 0:
			speed = Enemy.speedByLevel[sp.speedIndex];
			health = Enemy.healthByLevel[sp.healthIndex];
			break;
		case 2:
			// Type 2 ignores the SpawnInfo indices and always takes speed 256 and health 64.
			speed = bossSpeed;
			health = 64;
			break;
		}
	}
	
	/**
	 * 记录生成点并进入游荡状态
	 */
	public final void onRelease(){
		// Only type 0 reacts. It leaves cooldown unchanged, so any pause still running delays the
		// first wander step.
		switch(type){
		case 0:
			this.homeX = this.x;
			this.homeY = this.y;
			
			//在生成点附近随机出一个目标点
			int d = RandomSource.random.nextInt(360);
			this.targetX = homeX + ((Draw.cos(d)*960)/100);
			this.targetY = homeY + ((Draw.sin(d)*960)/100);
			this.state = 6;
			break;
		}
	}
	
	public final boolean isMeleeTarget() {
		// Type 2 can't be hit in melee.
		if (type == 2) {
			return false;
		}
		else {
			return true;
		}
	}
}
