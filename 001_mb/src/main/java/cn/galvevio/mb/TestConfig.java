/*
 * Starts a Spring context from two classpath XML files, fetches the nodeService bean so it gets
 * created, and prints a startup line.
 */
package cn.galvevio.mb;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class TestConfig {


    public static void main(String[] args) {
        ClassPathXmlApplicationContext ctx=new ClassPathXmlApplicationContext(new String[]{"spring/configloader.xml","spring/msgbox_api.xml"});
        ctx.getBean("nodeService");
        System.out.println("started up");
    }

}
