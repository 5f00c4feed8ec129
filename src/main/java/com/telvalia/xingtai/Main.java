package com.telvalia.xingtai;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/** Loads the Spring context; its scheduled task runs the sync and keeps the program running. */
public class Main {

    public static void main(String[] args) {
        new ClassPathXmlApplicationContext("applicationContext.xml");
    }
}
