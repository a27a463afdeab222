/*
 * Holds one monster's name, type and battle stats, all set in the constructor and exposed only
 * through getters, so a Monster does not change after creation. Type is the index chosen from the
 * game's monster list.
 */
package com.pelnonor.battlemonsters;

public final class Monster {
    private String name;
    private int type;
    private int hp;
    private int maxHp;
    private int attack;
    private int defense;
    private int speed;

    /**
     * hp and maxHp are separate arguments; the game passes equal values, so a new monster starts
     * at full health.
     */
    public Monster(String name, int type, int hp, int maxHp, int attack,
                   int defense, int speed) {
        this.name = name;
        this.type = type;
        this.hp = hp;
        this.maxHp = maxHp;
        this.attack = attack;
        this.defense = defense;
        this.speed = speed;
    }

    public final String getName() {
        return this.name;
    }

    public final int getType() {
        return this.type;
    }

    public final int getHp() {
        return this.hp;
    }

    public final int getMaxHp() {
        return this.maxHp;
    }

    public final int getAttack() {
        return this.attack;
    }

    public final int getDefense() {
        return this.defense;
    }

    public final int getSpeed() {
        return this.speed;
    }
}
